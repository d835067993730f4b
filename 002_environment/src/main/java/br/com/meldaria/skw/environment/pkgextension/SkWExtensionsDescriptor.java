/*
 * Holds the metadata of one extension: identity, version, vendor, signature and the license module
 * for each resource. Instances are built only through load, either from an extension element or
 * from the extension.xml inside an extension zip, which extractExtensionXml parses and load(File)
 * passes on. buildDocument writes the fields back as an extension document using the element names
 * that load(Element) reads. It writes no signature, and it stamps the current time as
 * build-timestamp.
 */
package br.com.meldaria.skw.environment.pkgextension;

import br.com.meldaria.skw.environment.utils.EnvironmentUtil;

import com.meldaria.util.XMLUtils;

import java.io.File;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class SkWExtensionsDescriptor {
	
	private String id;
	private String description;
	private String version;
	private String platformMinVersion;
	private String buildTimestamp;
	private BigDecimal vendorId;
	private String vendorName;
	private String signature;
	private BigDecimal defaultModuleLicense;
	/**
	 * Keyed by resource id. The map is created with the object, so load can fill it through
	 * getLicenseResource and the getter never returns null.
	 */
	private Map<String, LicenseResource> licenseResource = new HashMap<String, LicenseResource>();
	
	/**
	 * Private so that instances come only from the load methods.
	 */
	private SkWExtensionsDescriptor() {}
	
	
	public static void main(String[] args) throws Exception {
		
	}	
	
	
	/**
	 * Reads the fixed children of the element, then the vendor block, then the license-by-resource
	 * block, which must be present or an IllegalStateException is thrown.
	 */
	public static SkWExtensionsDescriptor load( Element extensionElem ) throws Exception {
		
		SkWExtensionsDescriptor skWextDes = new SkWExtensionsDescriptor();
		skWextDes.setId( XMLUtils.getRequiredContentChildAsString(extensionElem, "id") );
		skWextDes.setDescription( XMLUtils.getRequiredContentChildAsString(extensionElem, "description") );
		skWextDes.setVersion( XMLUtils.getRequiredContentChildAsString(extensionElem, "version") );
		skWextDes.setPlatformMinVersion( XMLUtils.getRequiredContentChildAsString(extensionElem, "platform-min-version") );
		skWextDes.setBuildTimestamp( XMLUtils.getRequiredContentChildAsString(extensionElem, "build-timestamp") );
		skWextDes.setSignature( XMLUtils.getRequiredContentChildAsString(extensionElem, "signature") );
		
		
		// getChild returns null when there is no vendor element, and that null is passed on to the
		// XMLUtils calls below.
		Element vendorElem = extensionElem.getChild( "vendor" );
		skWextDes.setVendorId( XMLUtils.getContentChildAsBigDecimal(vendorElem, "id") );
		skWextDes.setVendorName( XMLUtils.getRequiredContentChildAsString(vendorElem, "name") );
		
		Element licenseByRsrcElem = extensionElem.getChild( "license-by-resource" );
		if( licenseByRsrcElem == null ) {
			throw new IllegalStateException("As informações controle de licença da extensão não foram encontradas!");
		}
		
		skWextDes.setDefaultModuleLicense( XMLUtils.getContentChildAsBigDecimal(licenseByRsrcElem, "default-module") );
		// Each resource element becomes a LicenseResource. Its optional elements are parsed as
		// numbers and added in document order, and a resource whose id repeats replaces the
		// earlier one in the map.
		List<Element> resourceList = licenseByRsrcElem.getChildren( "resource" );
		Map<String, LicenseResource> licResources = skWextDes.getLicenseResource();
		for(Element resourceElem: resourceList) {
			LicenseResource licRsrc = new LicenseResource();
			licRsrc.setId( XMLUtils.getRequiredContentChildAsString(resourceElem, "id") );
			licRsrc.setModule( XMLUtils.getContentChildAsBigDecimal(resourceElem, "module") );
			
			List<Element> optionalsElem = resourceElem.getChildren("optional");
			for(Element optElem: optionalsElem) {
				BigDecimal optId = XMLUtils.getContentAsBigDecimal( optElem );
				licRsrc.getOptionals().add( optId );
			}
			
			licResources.put(licRsrc.getId(), licRsrc );
		}
		
	
		return skWextDes;
	}

	
	/**
	 * Looks up extension.xml in the zip and returns its parsed root element, with external general
	 * and parameter entities turned off in the parser. The stream and the zip are closed in
	 * finally after the build. The returned JDOM tree is held in memory, so it stays usable after
	 * they close.
	 */
	public static Element extractExtensionXml( File extensionFile ) throws Exception {
		ZipFile zip = null;
		InputStream is = null;
		try{
			zip = new ZipFile(extensionFile);
			
			ZipEntry entry = zip.getEntry("extension.xml");
			
			is = zip.getInputStream(entry);				
	
			SAXBuilder sax = new SAXBuilder();
			sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
			sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			
			return sax.build(is).getRootElement();	
		} finally {
			EnvironmentUtil.close(is);
			EnvironmentUtil.close(zip);
		}
		
	}
	/**
	 * Combines extractExtensionXml and load(Element) for an extension zip on disk.
	 */
	public static SkWExtensionsDescriptor load( File extensionFile ) throws Exception {
		Element extensionXml = extractExtensionXml(extensionFile);
		return load(extensionXml);
	}
	
	public String getId() {
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public String getVersion() {
		return version;
	}
	
	public void setVersion(String version) {
		this.version = version;
	}
	
	public String getPlatformMinVersion() {
		return platformMinVersion;
	}
	
	public void setPlatformMinVersion(String platformMinVersion) {
		this.platformMinVersion = platformMinVersion;
	}
	
	public String getBuildTimestamp() {
		return buildTimestamp;
	}
	
	public void setBuildTimestamp(String buildTimestamp) {
		this.buildTimestamp = buildTimestamp;
	}

	public BigDecimal getVendorId() {
		return vendorId;
	}

	public void setVendorId(BigDecimal vendorId) {
		this.vendorId = vendorId;
	}

	public String getVendorName() {
		return vendorName;
	}

	public void setVendorName(String vendorName) {
		this.vendorName = vendorName;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public BigDecimal getDefaultModuleLicense() {
		return defaultModuleLicense;
	}

	public void setDefaultModuleLicense(BigDecimal defaultModuleLicense) {
		this.defaultModuleLicense = defaultModuleLicense;
	}

	public Map<String, LicenseResource> getLicenseResource() {
		return licenseResource;
	}


	/**
	 * Builds a new document with extension as root. Children are added in the order id,
	 * description, version, platform-min-version, build-timestamp, vendor, license-by-resource.
	 */
	public Document buildDocument() throws Exception {
		Document doc = new Document();
		Element extensionElem = new Element("extension");
		doc.setRootElement( extensionElem );
		
		XMLUtils.addContentElement(extensionElem, "id", id);
		XMLUtils.addContentElement(extensionElem, "description", description);
		XMLUtils.addContentElement(extensionElem, "version", version);
		XMLUtils.addContentElement(extensionElem, "platform-min-version", platformMinVersion);
		// The timestamp comes from System.currentTimeMillis at this call, formatted by
		// EnvironmentUtil.getStdDateFormat, so the loaded buildTimestamp field is not written.
		XMLUtils.addContentElement(extensionElem, "build-timestamp", EnvironmentUtil.getStdDateFormat().format( System.currentTimeMillis() ) );
		
		Element vendorElem = new Element("vendor");
		extensionElem.addContent( vendorElem );
		XMLUtils.addContentElement(vendorElem, "id", vendorId);
		XMLUtils.addContentElement(vendorElem, "name", vendorName);
		
		Element licenseByResourceElem = new Element("license-by-resource");
		extensionElem.addContent( licenseByResourceElem );
		XMLUtils.addContentElement(licenseByResourceElem, "default-module", defaultModuleLicense );
		
		// Resources are written in HashMap iteration order, which need not match the order in
		// which they were loaded.
		for(LicenseResource resource : licenseResource.values()) {
			Element resourceElem = new Element("resource");
			XMLUtils.addContentElement(resourceElem, "id", resource.getId() );
			
			// module is written only when it is set. Each optional becomes its own optional
			// element holding the number's toString; for example, optionals 3 and 7 give two
			// elements with text 3 and 7.
			if( resource.getModule() != null ) {
				XMLUtils.addContentElement(resourceElem, "module", resource.getModule().toString() );
			}
			
			for(BigDecimal optional: resource.getOptionals()) {
				XMLUtils.addContentElement(resourceElem, "optional", optional.toString() );
			}
			
			licenseByResourceElem.addContent( resourceElem );
		}
		
		return doc;
	}

}
