/*
 * Reads installed extension descriptors from an EAR and checks an extension zip's signature.
 * loadEarExtensionsById parses META-INF/installed-extensions.xml into descriptors keyed by id.
 * validateSkwExtension recomputes a key with generateKey and compares it with the signature text
 * that getKey reads from the zip's extension.xml. Each method opens its own ZipFile and closes it
 * in finally, so the calls need no particular order.
 */
package br.com.meldaria.skw.environment.pkgextension;

import br.com.meldaria.skw.environment.utils.EnvironmentUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class SkWExtensionUtils {

	
	/**
	 * Returns an empty map when the EAR has no installed-extensions.xml; if two extension elements
	 * share an id, the later one replaces the earlier.
	 */
	public static Map<String, SkWExtensionsDescriptor> loadEarExtensionsById(final ZipFile earFile) throws Exception {
		Map<String, SkWExtensionsDescriptor> extById = new HashMap<String, SkWExtensionsDescriptor>();
		ZipEntry ze = null;


		ze = earFile.getEntry("META-INF/installed-extensions.xml");
		if(ze==null) {
			return extById;
		}

		List<Element> extList = new SAXBuilder().build( earFile.getInputStream(ze) ).getRootElement().getChildren("extension");
		for(Element extensionElem: extList ) {
			SkWExtensionsDescriptor ext = SkWExtensionsDescriptor.load(extensionElem);
			extById.put(ext.getId(), ext);
		}

		return extById;
	}	
	
	public static boolean validateSkwExtension(File extensionFile, String saltaMd5) throws Exception{
		
		// generateKey always returns a hex string, so when extension.xml has no signature element
		// getKey returns null and the result is false.
		return generateKey(extensionFile, saltaMd5).equals(getKey(extensionFile));
		
	}
	
	
	// MD5 of every file entry, ordered by name (extension.xml without its signature), then salted and hashed again
	public static String generateKey(File extensionFile, String saltMd5) throws Exception{

		ZipFile zip = null;
		try{
			zip = new ZipFile(extensionFile);

			// A TreeMap sorts entries by name, so the key does not depend on the order in which
			// entries are stored in the zip.
			Map<String, String> entriesHash = new TreeMap<String, String>();

			Enumeration enumer = zip.entries();


			while(enumer.hasMoreElements()){

				ZipEntry entry = (ZipEntry) enumer.nextElement();

				if (entry.isDirectory()) {
					continue;
				}else if(entry.getName().equals("extension.xml")){
					
					InputStream is = zip.getInputStream(entry);				

					SAXBuilder sax = new SAXBuilder();
					sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
					sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					
					Element root = sax.build(is).getRootElement();

					// The signature has to be removed before hashing, because it holds the very
					// value being computed.
					root.removeChild("signature");

					// The hash is taken over this compact re-serialization of the root, not over
					// the stored bytes of extension.xml.
					XMLOutputter out = new XMLOutputter(Format.getCompactFormat());

					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					out.output(root, bos);
					bos.flush();
					entriesHash.put(entry.getName(), DigestUtils.md5Hex(bos.toByteArray()));
					
					close(is);
					
				}else{
					InputStream is = zip.getInputStream(entry);					
		            byte[] b = IOUtils.toByteArray(is);
		            entriesHash.put(entry.getName(), DigestUtils.md5Hex(b));
		            
					close(is);
				}
			}

			// Example: entries a.txt, extension.xml and lib/b.jar give three 32-character hex
			// digests joined in that name order, 96 characters in all; the salt is appended and
			// the whole string is hashed once more.
			StringBuilder signStb = new StringBuilder();
			for(String key: entriesHash.keySet()){
				signStb.append( entriesHash.get(key) );
			}
			signStb.append(saltMd5);
			return DigestUtils.md5Hex(signStb.toString());
		} finally {
			EnvironmentUtil.close(zip);
		}

	}
	
	
	public static String getKey(File extensionFile) throws Exception{

		ZipFile zip = null;
		try{
			zip = new ZipFile(extensionFile);
			
			ZipEntry entry = new ZipEntry("extension.xml");
			
			InputStream is = zip.getInputStream(entry);				
	
			SAXBuilder sax = new SAXBuilder();
			sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
			sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			
			Element root = sax.build(is).getRootElement();
			
			close(is);
			
			return root.getChildText("signature");
		} finally {
			EnvironmentUtil.close(zip);
		}

	}

	private static void close(InputStream in) {
		try {
			if (in != null) {
				in.close();
			}
		} catch (Exception e) {
		}
	}
	
	
	public static void main(String[] args) throws Exception {
	}
	
}
