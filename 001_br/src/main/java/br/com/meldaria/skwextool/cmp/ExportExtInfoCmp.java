/*
 * Builds an SWT form for an extension's identity, vendor data, service order number and signature,
 * and embeds a license-resource table. The form's values are saved to an XML file and restored
 * from it. The constructor lays out the widgets and wires the export button to exportExtension,
 * then calls loadExportForm to fill the fields from the saved file. exportExtension checks the
 * inputs, saves the form through saveExportForm, opens a development-database connection and
 * builds the extension descriptor with getExtensionDescriptorDocument. It then passes all of this
 * to SkwExtensionExporter. saveExportForm and loadExportForm use the same element names, so a
 * saved form reloads field for field.
 */
package br.com.meldaria.skwextool.cmp;

import br.com.meldaria.skw.environment.DataSource;
import br.com.meldaria.skw.environment.pkgextension.LicenseResource;
import br.com.meldaria.skw.environment.upd.MsgHandler;
import br.com.meldaria.skw.environment.utils.EnvironmentUtil;
import br.com.meldaria.skwextool.ConfMgr;
import br.com.meldaria.skwextool.DescriptorElemInjector;
import br.com.meldaria.skwextool.Notificador;
import br.com.meldaria.skwextool.SkwExtensionExporter;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class ExportExtInfoCmp extends Composite {
	private Text txIdExtensao;
	private Text txDescrExt;
	private Text txVersaoExt;
	private Text txMinPlataform;
	private Text txVendorId;
	private Text txVendorName;
	private Text txNumOs;
	private Text txSalt;

	/**
	 * Holds the default module and the map of license resources. The form file and the descriptor
	 * are both built from it, and loadExportForm replaces its contents.
	 */
	private TableLicResourceCmp licenseResourceCmp;

	/**
	 * Filled through addDescriptorElemInjector and kept in insertion order.
	 * getExtensionDescriptorDocument applies the injectors only after every built-in element
	 * exists, so each injector sees the complete root element.
	 */
	private Collection<DescriptorElemInjector> descriptorInjectors = new ArrayList<>();

	private Button btnExport;

	public ExportExtInfoCmp(Composite parent) {
		super(parent, SWT.NONE);

		// Each label takes the first column, right-aligned, and its field fills the second. The
		// license group and the export button span both columns.
		setLayout(new GridLayout(2, false));

		Label lbNomeExt = new Label(this, SWT.NONE);
		lbNomeExt.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		lbNomeExt.setText("ID da Extensão: ");

		txIdExtensao = new Text(this, SWT.BORDER);
		txIdExtensao.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		Label lbDescrExt = new Label(this, SWT.NONE);
		lbDescrExt.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		lbDescrExt.setText("Descrição: ");

		txDescrExt = new Text(this, SWT.BORDER);
		txDescrExt.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
	
		Label lbVersion = new Label(this, SWT.NONE);
		lbVersion.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		lbVersion.setText("Versão: ");

		txVersaoExt = new Text(this, SWT.BORDER);
		txVersaoExt.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		Label lbMinVersio = new Label(this, SWT.NONE);
		lbMinVersio.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		lbMinVersio.setText("Plataforma mínima: ");

		txMinPlataform = new Text(this, SWT.BORDER);
		txMinPlataform.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		Label lbVendorID = new Label(this, SWT.NONE);
		lbVendorID.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		lbVendorID.setText("ID Desenvolvedor: ");
		
		txVendorId = new Text(this, SWT.BORDER);
		ExtToolUtils.addNumberVerifiyListener(txVendorId);
		txVendorId.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		Label lbVendorName = new Label(this, SWT.NONE);
		lbVendorName.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		lbVendorName.setText("Nome desenvolvedor: ");

		txVendorName = new Text(this, SWT.BORDER);
		txVendorName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		Label lbNumOs = new Label(this, SWT.NONE);
		lbNumOs.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		lbNumOs.setText("Nro O.S.: ");

		txNumOs = new Text(this, SWT.BORDER);
		ExtToolUtils.addNumberVerifiyListener(txNumOs);
		txNumOs.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		Label lbPass = new Label(this, SWT.NONE);
		lbPass.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		lbPass.setText("Assinatura: ");

		txSalt = new Text(this, SWT.BORDER);
		txSalt.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// The group grabs extra space in both directions, so the resource table grows with the
		// window.
		Group gpLic = new Group(this, SWT.SHADOW_ETCHED_OUT);
		gpLic.setText("Configuração de licença");
		gpLic.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		gpLic.setLayout(new GridLayout(2, false));

		this.licenseResourceCmp = new TableLicResourceCmp(gpLic);
		licenseResourceCmp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));

		btnExport = new Button(this, SWT.NONE);
		btnExport.setLayoutData(new GridData(SWT.RIGHT, SWT.BOTTOM, true, false, 2, 1));
		btnExport.setText("Gerar extensão");

		// The button's listener runs the whole export synchronously on the UI thread.
		btnExport.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				exportExtension();
			}
		});

		// This call must come last because it writes into every text field and into
		// licenseResourceCmp, which must already exist.
		loadExportForm();
	}

	/**
	 * Each check that fails opens an error dialog and returns at once. Even on those early
	 * returns, the finally block restores the arrow cursor and re-enables the button.
	 */
	private synchronized void exportExtension() {
		Connection conn = null;
		try {
			// The button stays disabled until the finally block, for every exit path.
			btnExport.setEnabled(false);

			Cursor cWait = Display.getCurrent().getSystemCursor(SWT.CURSOR_WAIT);
			ExportExtInfoCmp.this.getShell().setCursor(cWait);

			ConfMgr conf = ConfMgr.getInstance();
			// A workspace that is null and one that is not an existing directory get the same
			// message.
			if (conf.getWorkspace() == null) {
				MessageDialog.openError(getShell(), "'Build Dir' inválido!",
						"Por favor, vá no painel de configurações preencha o campo 'Build dir'.\n"
								+ "Este campo correponde ao diretório onde são gerados os artefatos da extensão.");
				return;
			}
			if (!conf.getWorkspace().exists() || !conf.getWorkspace().isDirectory()) {
				MessageDialog.openError(getShell(), "'Build Dir' inválido!",
						"Por favor, vá no painel de configurações preencha o campo 'Build dir'.\n"
								+ "Este campo correponde ao diretório onde são gerados os artefatos da extensão.");
				return;
			}

			// Only these fields are required. The minimum platform field is never checked, so it
			// may be empty in the form file and the descriptor.
			if (StringUtils.getEmptyAsNull(txIdExtensao.getText()) == null) {
				MessageDialog.openError(getShell(), "Nome inválido!", "Por favor, digite um nome válido para a extensão.");
				return;
			}
			
			if (StringUtils.getEmptyAsNull(txDescrExt.getText()) == null) {
				MessageDialog.openError(getShell(), "Descrição inválida!", "Por favor, digite uma descrição válida para a extensão.");
				return;
			}
			
			
			if (StringUtils.getEmptyAsNull(txVersaoExt.getText()) == null) {
				MessageDialog.openError(getShell(), "Versão da extensão deve ser determinada!",
						"Por favor, determine (digite) uma versão para a sua extensão extensão.");
				return;
			}

			if (StringUtils.getEmptyAsNull(txVendorId.getText()) == null) {
				MessageDialog.openError(getShell(), "ID do desenvolvedor inválido!", "Digite o ID do desenvolvedor correto.");
				return;
			}

			if (StringUtils.getEmptyAsNull(txVendorName.getText()) == null) {
				MessageDialog.openError(getShell(), "Nome do desenvolvedor inválido!",
						"É necessário informar o nome da empresa ou desenvolvedor responsável pela extensão.");
				return;
			}
			// The OS number only has to parse as a BigDecimal. For example, "12" and "1.5" pass,
			// but an empty field throws and is rejected.
			try {
				new BigDecimal(txNumOs.getText());
			} catch (Exception ex) {
				MessageDialog.openError(getShell(), "Número da O.S. inválido!",
						"Por favor, digite um número de O.S. válido.");
				return;
			}

			if (StringUtils.getEmptyAsNull(txSalt.getText()) == null) {
				MessageDialog.openError(getShell(), "Assinatura inválida!",
						"Por favor, insira a assinatura desenvolvedor.");
				return;
			}

			// Saving happens after validation and before any database work, so valid inputs are
			// kept even if the export fails later. saveExportForm reports its own errors and does
			// not stop the export.
			saveExportForm();

			// A missing data source throws here. The catch below shows the error, and no
			// connection has been opened yet.
			DataSource dsDevBase = ConfMgr.getInstance().getDsDevBase();
			if (dsDevBase == null)
				throw new IllegalStateException("Dados de conexão com a base de dados de desenvolvimento estão incorretos");

			conn = dsDevBase.getConnection();

			// The file name comes from the extension ID, with ".ext" added only when missing. For
			// example, "minhaExt" becomes "minhaExt.ext", while "minhaExt.ext" stays as it is.
			String nomeArq = StringUtils.replaceAccentuatedChars(txIdExtensao.getText());

			if (!nomeArq.endsWith(".ext"))
				nomeArq += ".ext";

			File extFile = null;
			// The export directory is optional. Without it, the package goes into the workspace
			// build directory.
			if (conf.getExportDir() == null) {
				extFile = new File(conf.getWorkspace(), nomeArq);
			} else {
				extFile = new File(conf.getExportDir(), nomeArq);
			}

			// The OS number is parsed again, which is safe because of the earlier check. The
			// exporter gets the signature as a 32-character MD5 hex digest, plus a prefix made of
			// its first characters.
			SkwExtensionExporter.SkwExtensionExportCfg expCfg = new SkwExtensionExporter.SkwExtensionExportCfg();
			expCfg.setConnection(conn);
			expCfg.setBuildDir(conf.getWorkspace());
			expCfg.setExtDescrDoc(getExtensionDescriptorDocument());
			expCfg.setDestFile(extFile);
			expCfg.setNumOs(new BigDecimal(txNumOs.getText()));
			expCfg.setSaltMd5(DigestUtils.md5Hex(txSalt.getText()));
			expCfg.setPrefixo(getPrefixo());

			// The success dialog opens only when execute returns true. Errors during the run reach
			// the user through ExtExporterMsgHndl instead.
			if (SkwExtensionExporter.execute(expCfg, new ExtExporterMsgHndl()))
				MessageDialog.openInformation(getShell(), "Exportação concluída",
						"Arquivo de extensão: " + extFile.getAbsolutePath() + "\nGerado com sucesso!");

		} catch (Exception e) {
			// Catches the IllegalStateException for a missing data source as well as any failure
			// from the connection, descriptor or exporter.
			Notificador.open(getShell(), "Erro ao exportar Extensão!",
					"Ocorreu uma falha ao tentar empacotar a extensão.", e);
		} finally {
			EnvironmentUtil.close(conn);
			Cursor cArrow = Display.getCurrent().getSystemCursor(SWT.CURSOR_ARROW);
			ExportExtInfoCmp.this.getShell().setCursor(cArrow);
			btnExport.setEnabled(true);
		}

	}

	/**
	 * Writes a pretty-printed export-info tree to the file named by ConfMgr, replacing its
	 * contents on every save. Failures are shown in a dialog and never thrown to the caller.
	 */
	public void saveExportForm() {
		FileOutputStream out = null;
		try {
			Element exportInfoElem = new Element("export-info");
			// node id
			XMLUtils.addContentElement(exportInfoElem, "nome", txIdExtensao.getText());
			// node description
			XMLUtils.addContentElement(exportInfoElem, "descricao", txDescrExt.getText());
			// node version
			XMLUtils.addContentElement(exportInfoElem, "versao", txVersaoExt.getText());
			// node platform-min-version
			XMLUtils.addContentElement(exportInfoElem, "plataforma-minima", txMinPlataform.getText());
			// node vendor > id
			XMLUtils.addContentElement(exportInfoElem, "parceiro-id", txVendorId.getText());
			// node vendor > name
			XMLUtils.addContentElement(exportInfoElem, "parceiro-nome", txVendorName.getText());
			// license-by-resources > default-module
			XMLUtils.addContentElement(exportInfoElem, "modulo-padrao", licenseResourceCmp.getDefaultModule());
			// The OS number and the signature are stored exactly as typed, not as the parsed value
			// or the digest used for export.
			XMLUtils.addContentElement(exportInfoElem, "numos", txNumOs.getText());
			XMLUtils.addContentElement(exportInfoElem, "salt", txSalt.getText());

			// license-by-resources
			Element resourcesElem = new Element("license-resources");
			exportInfoElem.addContent(resourcesElem);

			// Every resource in the table is written, including ones with neither a module nor
			// optionals, which the descriptor leaves out.
			for (LicenseResource resource : licenseResourceCmp.getResources().values()) {
				// resource
				Element resourceElem = new Element("resource");

				// resource > id
				XMLUtils.addContentElement(resourceElem, "id", resource.getId());

				// resource > module
				if (resource.getModule() != null)
					XMLUtils.addContentElement(resourceElem, "modulo", resource.getModule());

				// The opcionais element is left out when there are no optionals. loadExportForm
				// then skips setOptionals for that resource.
				if (!resource.getOptionals().isEmpty()) {
					// resource > optionals
					Element optionalsElem = new Element("opcionais");
					resourceElem.addContent(optionalsElem);

					// resource > optional
					for (BigDecimal opc : resource.getOptionals())
						XMLUtils.addContentElement(optionalsElem, "opcional", opc.toString());
				}

				resourcesElem.addContent(resourceElem);
			}

			// Opening a FileOutputStream truncates any earlier form file.
			out = new FileOutputStream(ConfMgr.getInstance().getExportFormFile());

			XMLOutputter xOut = new XMLOutputter(Format.getPrettyFormat());
			xOut.output(exportInfoElem, out);
		} catch (Exception e) {
			Notificador.open(getShell(), "Erro ao salvar configurações",
					"Não foi possível salvar as configurações de exportação!", e);
		} finally {
			EnvironmentUtil.close(out);
		}
	}

	/**
	 * Restores the fields from the form file and returns quietly when the file does not exist yet.
	 * Errors are shown in a dialog, and any fields already set before the failure keep their new
	 * values.
	 */
	public void loadExportForm() {
		try {
			File exportFormFile = ConfMgr.getInstance().getExportFormFile();

			if (!exportFormFile.exists())
				return;

			// Turning off both external entity features stops the parser from pulling in content
			// referenced from outside the form file.
			SAXBuilder sax = new SAXBuilder();
			// external entities are not resolved
			sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
			sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

			Element exportInfoElem = sax.build(exportFormFile).getRootElement();
			txIdExtensao.setText(SkwExtUtils.getChildContentTrim(exportInfoElem, "nome"));
			txDescrExt.setText(SkwExtUtils.getChildContentTrim(exportInfoElem, "descricao"));
			txVersaoExt.setText(SkwExtUtils.getChildContentTrim(exportInfoElem, "versao"));
			txMinPlataform.setText(SkwExtUtils.getChildContentTrim(exportInfoElem, "plataforma-minima"));
			txVendorId.setText(SkwExtUtils.getChildContentTrim(exportInfoElem, "parceiro-id"));
			txVendorName.setText(SkwExtUtils.getChildContentTrim(exportInfoElem, "parceiro-nome"));
			licenseResourceCmp.setDefaultModule(SkwExtUtils.getChildContentTrim(exportInfoElem, "modulo-padrao"));
			txNumOs.setText(SkwExtUtils.getChildContentTrim(exportInfoElem, "numos"));
			txSalt.setText(SkwExtUtils.getChildContentTrim(exportInfoElem, "salt"));

			@SuppressWarnings("unchecked")
			List<Element> licResourcesElem = exportInfoElem.getChild("license-resources").getChildren("resource");
			Map<String, LicenseResource> resMap = new HashMap<>();
			for (Element resourceElem : licResourcesElem) {
				LicenseResource r = new LicenseResource();
				r.setId(SkwExtUtils.getChildContentTrim(resourceElem, "id"));
				String modulo = SkwExtUtils.getChildContentTrim(resourceElem, "modulo");
				// A blank module leaves the resource's module unset, so the next save writes no
				// modulo element for it.
				if (StringUtils.getEmptyAsNull(modulo) != null)
					r.setModule(new BigDecimal(modulo));

				Element opcionalsElem = resourceElem.getChild("opcionais");
				if (opcionalsElem != null) {
					// Optionals go into a HashSet, so repeated values collapse. For example, two
					// "5" entries become one.
					Collection<BigDecimal> optionals = new HashSet<>();
					for (Object opcElem : opcionalsElem.getChildren("opcional"))
						optionals.add(XMLUtils.getContentAsBigDecimal((Element) opcElem));
					r.setOptionals(optionals);
				}

				// Resources are keyed by id, so if an id appears twice, the last entry wins.
				resMap.put(r.getId(), r);
			}

			// The map is replaced first and the table refreshed afterwards, so the table shows the
			// loaded resources.
			licenseResourceCmp.setResources(resMap);
			licenseResourceCmp.refresh();
		} catch (Exception e) {
			Notificador.open(getShell(), "Erro ao carregar configurações",
					"Não foi possível carregar as configurações de Exportações!", e);
		}

	}

	/**
	 * <extension> <id></id> <version></version> <vendor> <id></id> <name></name>
	 * </vendor> <license-by-resource> <default-module></default-module> <resource>
	 * <id></id> <module></module> <optional></optional> </resource>
	 * </license-by-resource> </extension>
	 */
	public Document getExtensionDescriptorDocument() throws Exception {
		// Builds the descriptor from the current widget values, using English element names that
		// differ from the Portuguese ones in the form file.
		Document doc = new Document();
		try {
			Element extDescrRootElem = new Element("extension");
			// Every call stamps the current time as build-timestamp, so two calls produce
			// different documents.
			doc.setRootElement(extDescrRootElem);

			// extension > id
			XMLUtils.addContentElement(extDescrRootElem, "id", txIdExtensao.getText());
			// extension > description
			XMLUtils.addContentElement(extDescrRootElem, "description", txDescrExt.getText());
			// extension > version
			XMLUtils.addContentElement(extDescrRootElem, "version", txVersaoExt.getText());
			// extension > platform-min-version
			XMLUtils.addContentElement(extDescrRootElem, "platform-min-version", txMinPlataform.getText());
			// extension > build-timestamp
			XMLUtils.addContentElement(extDescrRootElem, "build-timestamp",
					ConfMgr.DATE_FORMAT.format(System.currentTimeMillis()));

			// extension > vendor
			Element vendorElem = new Element("vendor");
			extDescrRootElem.addContent(vendorElem);

			// extension > vendor > id
			XMLUtils.addContentElement(vendorElem, "id", txVendorId.getText());
			// extension > vendor > name
			XMLUtils.addContentElement(vendorElem, "name", txVendorName.getText());

			// extension > license-by-resource
			Element licenseByResourceElem = new Element("license-by-resource");
			extDescrRootElem.addContent(licenseByResourceElem);

			// license-by-resource > default-module
			XMLUtils.addContentElement(licenseByResourceElem, "default-module",
					licenseResourceCmp.getDefaultModule());

			// A resource is added only when it has a module or at least one optional. For example,
			// a resource with just an id is dropped here but is still kept in the form file.
			for (LicenseResource resource : licenseResourceCmp.getResources().values()) {
				// license-by-resource > resource
				Element resourceElem = new Element("resource");

				// license-by-resource > resource > id
				XMLUtils.addContentElement(resourceElem, "id", resource.getId());

				// license-by-resource > resource > module
				if (resource.getModule() != null)
					XMLUtils.addContentElement(resourceElem, "module", resource.getModule().toString());

				// license-by-resource > resource > optional
				for (BigDecimal optional : resource.getOptionals())
					XMLUtils.addContentElement(resourceElem, "optional", optional.toString());

				if (resource.getModule() != null || (!resource.getOptionals().isEmpty()))
					licenseByResourceElem.addContent(resourceElem);
			}

			// Injectors run in the order they were registered, after all the built-in elements.
			for (DescriptorElemInjector inj : descriptorInjectors)
				inj.inject(extDescrRootElem);

		} catch (Exception e) {
			// The exception is rethrown as it is. Callers such as exportExtension handle it.
			throw e;
		}
		return doc;
	}

	/**
	 * Passed to the exporter. Only ERROR messages that come with a throwable are shown; the
	 * two-argument overload and all other types are ignored.
	 */
	private class ExtExporterMsgHndl implements MsgHandler {

		@Override
		public void showMsg(MsgType type, String msg) {
		}

		@Override
		public void showMsg(MsgType type, String msg, Throwable e) {
			if (type == MsgType.ERROR) {
				Notificador.open(getShell(), "Erro na exportação!",
						"Ocorreu uma falha ao tentar exportar a extensão.", e);
			}
		}
	}
	
	/**
	 * An empty signature gives an empty prefix, but exportExtension rejects an empty signature
	 * before it calls this method.
	 */
	public String getPrefixo() {
		// Example: a signature "abcdef" gives the prefix "abc", and "ab" gives "ab".
		return txSalt.getText().substring(0, Math.min(3, txSalt.getText().length()));
	}
	
	/**
	 * Unlike the check in exportExtension, this needs an int. For example, "1.5", "3000000000" or
	 * an empty field all give 0.
	 */
	public int getNumOs() {
		try {
			return Integer.parseInt(txNumOs.getText());
		} catch(Exception e) {
			return 0;
		}
	}
	
	/**
	 * An injector added here affects every later descriptor build, including the next export.
	 */
	public void addDescriptorElemInjector(DescriptorElemInjector injector) {
		descriptorInjectors.add(injector);
	}

}
