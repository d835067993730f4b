/*
 * Holds an in-memory data dictionary and moves it between three forms: a project folder of XML
 * files, rows read from a database connection, and rows written into a database. The dictionary
 * covers tables with their fields, field options and properties, instances with their
 * relationships, controls with their relationships, access items, system scripts and i18n terms.
 * loadFromProject and loadFromDataBase fill the shared TreeMaps and TreeSets, and exportAsProject
 * and importToDataBase read them back out, so a load has to run before an export or an import. The
 * import turns auto-commit off and runs its steps in a fixed order, because later steps need
 * numbers returned by earlier ones: tables, then fields, then options and properties keyed by
 * field number, then instances, then controls. Schema problems found while loading are gathered in
 * schemaErrors and reported together at the end of loadFromProject.
 */
package br.com.meldaria.skw.environment.builder.dd;

import br.com.meldaria.skw.environment.DataSource;
import br.com.meldaria.skw.environment.builder.dd.metadata.AccessItemMetadata;
import br.com.meldaria.skw.environment.builder.dd.metadata.ControlMetada;
import br.com.meldaria.skw.environment.builder.dd.metadata.ControlRelationshipMetadata;
import br.com.meldaria.skw.environment.builder.dd.metadata.FieldMetadata;
import br.com.meldaria.skw.environment.builder.dd.metadata.FieldOptionsMetadata;
import br.com.meldaria.skw.environment.builder.dd.metadata.FieldPropertyMetadata;
import br.com.meldaria.skw.environment.builder.dd.metadata.InstanceMetadata;
import br.com.meldaria.skw.environment.builder.dd.metadata.RelationshipMetadata;
import br.com.meldaria.skw.environment.builder.dd.metadata.SystemScriptsMetadata;
import br.com.meldaria.skw.environment.builder.dd.metadata.TableMetadata;
import br.com.meldaria.skw.environment.builder.dd.metadata.VerbeteI18nMetadata;
import br.com.meldaria.skw.environment.upd.MsgHandler;
import br.com.meldaria.skw.environment.utils.DefaultMsgHandler;
import br.com.meldaria.skw.environment.utils.EnvironmentUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.xml.sax.SAXException;

public class DataDictionary {
	
	/**
	 * Folder and file names inside a project directory. Loading and exporting both resolve them
	 * against the same project root, so changing one constant changes where both sides read and
	 * write.
	 */
	private static final String DIR_CONTROLS = "Controles";
	private static final String XMLFILE_SYSTEM_SCRIPTS = "ScriptsSistema.xml";
	private static final String XMLFILE_ACCESS_ITENS = "ItensAcessos.xml";
	private static final String XMLFILE_ITENS_I18N = "TermosI18n.xml";
	private static final String DIR_INSTANCES = "Instancias";
	private static final String DIR_TABLES = "Tabelas";
	
	/**
	 * One schema per kind of file. Each load method passes its matching constant, so a table file
	 * is only checked against the table schema.
	 */
	private static final String XSD_ACCESS_ITENS = "xsd/accessItens.xsd";
	private static final String XSD_CONTROL = "xsd/control.xsd";
	private static final String XSD_I18N = "xsd/i18n.xsd";
	private static final String XSD_INSTANCE = "xsd/instance.xsd";
	private static final String XSD_SYSTEM_SCRIPTS = "xsd/systemScripts.xsd";
	private static final String XSD_TABLE = "xsd/table.xsd";

	/**
	 * Optional filter used only by importItemI18n. When it is null every i18n term is written;
	 * otherwise only terms whose locale the filter matches are written.
	 */
	private DDLocale localeFilter;

	/**
	 * Created on the connection passed to loadFromDataBase or importToDataBase and closed in that
	 * call's finally block. The import steps use it to save the multilingual descriptions of
	 * tables, fields, options, instances and controls.
	 */
	private I18nQueryManager i18nQm;
	
	/**
	 * Every field keyed by FieldMetadata.getKey(). The same objects also sit in fieldsByTableName,
	 * and the load methods fill both views together.
	 */
	private Map<String, FieldMetadata> fields = new TreeMap<String, FieldMetadata>();
	/**
	 * Table name to that table's fields, sorted by FieldMetadata's ordering. exportTables uses it
	 * to nest fields under their table.
	 */
	private Map<String, Collection<FieldMetadata>> fieldsByTableName = new TreeMap<String, Collection<FieldMetadata>>();
	/**
	 * Field key to its properties. The key must equal the FieldMetadata key, because
	 * importFieldPropertiesToDb finds the field number through it.
	 */
	private Map<String, Collection<FieldPropertyMetadata>> propertiesByFieldsKey = new TreeMap<String, Collection<FieldPropertyMetadata>>();
	/**
	 * Field key to its options, with the same key rule as propertiesByFieldsKey.
	 * importFieldOptionsToDb resolves the field number through it.
	 */
	private Map<String, Collection<FieldOptionsMetadata>> optionsByFieldsKey = new TreeMap<String, Collection<FieldOptionsMetadata>>();
	private Map<String, TableMetadata> tables = new TreeMap<String, TableMetadata>();
	private Map<String, InstanceMetadata> instances = new TreeMap<String, InstanceMetadata>();
	/**
	 * Instance relationships keyed by RelationshipMetadata.getKey().
	 * importInstanceRelationshipToDb iterates this flat map, while relationshipByParentInst groups
	 * the same objects by source instance name for export.
	 */
	private Map<String, RelationshipMetadata> relationship = new TreeMap<String, RelationshipMetadata>();
	private Map<String, Collection<RelationshipMetadata>> relationshipByParentInst = new TreeMap<String, Collection<RelationshipMetadata>>();
	/**
	 * Controls keyed by name. The name also names the exported file and is the key of
	 * controlByName during import.
	 */
	private Map<String, ControlMetada> controls = new TreeMap<String, ControlMetada>();
	/**
	 * Control name to the relationships whose source is that control. There is no flat map for
	 * control relationships, so both export and import walk these groups.
	 */
	private Map<String, Collection<ControlRelationshipMetadata>> controlRshipByParents = new TreeMap<String, Collection<ControlRelationshipMetadata>>();
	/**
	 * These are TreeSets, so order and duplicate removal follow each metadata class's compareTo.
	 * When two items compare equal, the set keeps only the first one added.
	 */
	private Collection<AccessItemMetadata> accessItens = new TreeSet<AccessItemMetadata>();
	private Collection<SystemScriptsMetadata> systemScripts = new TreeSet<SystemScriptsMetadata>();
	private Collection<VerbeteI18nMetadata> itensI18n = new TreeSet<VerbeteI18nMetadata>();
	
	/**
	 * Receives progress and error messages. Replaced through setMsgHandler.
	 */
	private MsgHandler msgHandler;
	/**
	 * Filled by each load method that validates a file. Cleared at the start of loadFromProject
	 * and exportAsProject, and turned into one report at the end of loadFromProject.
	 */
	private List<SchemaError> schemaErrors = new ArrayList<DataDictionary.SchemaError>();
	
	/**
	 * Starts with a DefaultMsgHandler so that loading can report schema errors even if
	 * setMsgHandler is never called.
	 */
	public DataDictionary() {
		msgHandler = new DefaultMsgHandler();
	}
	
	/**
	 * importToDataBase replaces a null handler with a DefaultMsgHandler. loadFromProject calls
	 * showMsg on the handler without that check when it reports schema errors.
	 */
	public void setMsgHandler(MsgHandler msgHandler) {
		this.msgHandler = msgHandler;
	}
	
	/**
	 * Writes every system script as a child of one systemScripts root, in the set's sort order and
	 * pretty-printed. The target file is created or overwritten.
	 */
	private void exportSystemScripts(File systemScriptsXmlFile) throws Exception {
		Element sysScriptsElem = new Element("systemScripts");
		
		for (SystemScriptsMetadata sysScript : systemScripts) {
			sysScriptsElem.addContent(sysScript.buildElement());
		}
		
		// The stream is closed in finally so a failed write does not leave the file open. If the
		// FileOutputStream constructor throws, os is still null when it reaches
		// EnvironmentUtil.close.
		OutputStream os = null;
		try {
			os = new FileOutputStream(systemScriptsXmlFile);
			XMLOutputter xmlOutPutter = new XMLOutputter(Format.getPrettyFormat());
			xmlOutPutter.output(sysScriptsElem, os);
		} finally {
			EnvironmentUtil.close(os);
		}
	}
	
	/**
	 * Same layout as exportSystemScripts: one accessItens root holding every access item in set
	 * order, written to a single file.
	 */
	private void exportAccessItens(File itensAcessoXmlFile) throws Exception {
		Element accessItensElem = new Element("accessItens");

		for (AccessItemMetadata accessItem : accessItens) {
			accessItensElem.addContent(accessItem.buildElement());
		}

		OutputStream os = null;
		try {
			os = new FileOutputStream(itensAcessoXmlFile);
			XMLOutputter xmlOutPutter = new XMLOutputter(Format.getPrettyFormat());
			xmlOutPutter.output(accessItensElem, os);
		} finally {
			EnvironmentUtil.close(os);
		}
	}
	
	/**
	 * Writes every i18n term under an itensI18n root in one file. localeFilter is not applied
	 * here, so all terms in memory are exported.
	 */
	private void exportI18n(File itensI18nXmlFile) throws Exception {
		Element accessItensElem = new Element("itensI18n");
		for (VerbeteI18nMetadata i18n : itensI18n) {
			accessItensElem.addContent(i18n.buildElement());
		}
		OutputStream os = null;
		try {
			os = new FileOutputStream(itensI18nXmlFile);
			XMLOutputter xmlOutPutter = new XMLOutputter(Format.getPrettyFormat());
			xmlOutPutter.output(accessItensElem, os);
		} finally {
			EnvironmentUtil.close(os);
		}
	}
	
	/**
	 * Writes one file per instance, named after the instance: an instance called Order goes to
	 * Order.xml in instancesFolder. A relationships child is added only when
	 * relationshipByParentInst has an entry for that instance name.
	 */
	private void exportInstances(File instancesFolder) throws Exception {
		for (InstanceMetadata instance : instances.values()) {
			Element instElem = instance.buildElement();
			Collection<RelationshipMetadata> relationships = relationshipByParentInst.get(instance.getName());
			
			if (relationships != null) {
				Element rshipElem = new Element("relationships");
				instElem.addContent(rshipElem);
				for (RelationshipMetadata relationshipMetadata : relationships) {
					rshipElem.addContent(relationshipMetadata.buildElement());
				}
			}
			
			// The file is opened and closed inside the loop, so a failure on one instance leaves
			// the files already written in place and stops the rest.
			OutputStream os = null;
			File xmlFile = new File(instancesFolder, instance.getName() + ".xml");
			try {
				os = new FileOutputStream(xmlFile);
				XMLOutputter xmlOutPutter = new XMLOutputter(Format.getPrettyFormat());
				xmlOutPutter.output(instElem, os);
			} finally {
				EnvironmentUtil.close(os);
			}
		}
	}
	
	/**
	 * Mirrors exportInstances for controls. Each control goes to its own name plus .xml, with a
	 * relationships child only when controlRshipByParents holds that control's name.
	 */
	private void exportControls(File controlsDir) throws Exception {
		for (ControlMetada control : controls.values()) {
			
			Element controlElem = control.buildElement();
			
			Collection<ControlRelationshipMetadata> rships = controlRshipByParents.get(control.getName());
			
			if (rships != null) {
				Element rshipElem = new Element("relationships");
				controlElem.addContent(rshipElem);
				for (ControlRelationshipMetadata ctrlRshipMd : rships) {
					rshipElem.addContent(ctrlRshipMd.buildElement());
				}
			}
			
			OutputStream os = null;
			File xmlFile = new File(controlsDir, control.getName() + ".xml");
			try {
				os = new FileOutputStream(xmlFile);
				XMLOutputter xmlOutPutter = new XMLOutputter(Format.getPrettyFormat());
				xmlOutPutter.output(controlElem, os);
			} finally {
				EnvironmentUtil.close(os);
			}
		}
	}
	
	/**
	 * Builds one file per table: the table element, a fields child, and for each field optional
	 * fieldProperties and fieldOptions children. Properties and options are added only when their
	 * set is non-empty, because loadTablesFiles registers an empty set for every field.
	 */
	private void exportTables(File tableFolder) throws Exception {
		for (TableMetadata table : tables.values()) {
			Element tableElem = table.buildElement();
			
			Collection<FieldMetadata> tableFields = fieldsByTableName.get(table.getName());
			
			// A table with no entry in fieldsByTableName is skipped entirely, so no XML file is
			// written for it. After loadTablesFiles every table has an entry; after
			// loadFromDataBase only tables with at least one field row do.
			if (tableFields == null) {
				continue;
			}
			
			Element fieldsElem = new Element("fields");
			tableElem.addContent(fieldsElem);
			
			for (FieldMetadata field : tableFields) {
				Element fieldElem = field.buildElement();
				
				// Looked up by field key, the same key that loadTablesFiles and loadFromDataBase
				// use when they fill the two maps.
				Collection<FieldPropertyMetadata> fieldProperties = propertiesByFieldsKey.get(field.getKey());
				if (fieldProperties != null && !fieldProperties.isEmpty()) {
					Element propertiesElement = new Element("fieldProperties");
					fieldElem.addContent(propertiesElement);
					for (FieldPropertyMetadata fieldProperty : fieldProperties) {
						propertiesElement.addContent(fieldProperty.buildElement());
					}
				}
				
				Collection<FieldOptionsMetadata> fieldOptions = optionsByFieldsKey.get(field.getKey());
				if (fieldOptions != null && !fieldOptions.isEmpty()) {
					Element optionElement = new Element("fieldOptions");
					fieldElem.addContent(optionElement);
					for (FieldOptionsMetadata fieldOption : fieldOptions) {
						optionElement.addContent(fieldOption.buildElement());
					}
				}
				
				fieldsElem.addContent(fieldElem);
			}
			
			// The file name comes from the table name, not from the file it was loaded from. A
			// table named ORDERS is always written to ORDERS.xml in the Tabelas folder.
			File tabXmlFile = new File(tableFolder, table.getName() + ".xml");
			OutputStream os = null;
			
			try {
				os = new FileOutputStream(tabXmlFile);
				XMLOutputter xmlOutPutter = new XMLOutputter(Format.getPrettyFormat());
				xmlOutPutter.output(tableElem, os);
			} finally {
				EnvironmentUtil.close(os);
			}
		}
	}
	
	/**
	 * Requires an existing directory, then writes tables, instances, controls, access items,
	 * system scripts and i18n terms in that order. Files with matching names are overwritten, but
	 * XML files for items no longer in memory are left where they are.
	 */
	public void exportAsProject(File projectDir) throws Exception {
		schemaErrors.clear();
		
		// A null, missing or non-directory target fails fast, before any folder or file is
		// created.
		if (projectDir == null ||  !projectDir.exists() || !projectDir.isDirectory()) {
			throw new IllegalArgumentException("O destino da exportação não é um diretório válido!");
		} else {
			File tableFolder = new File(projectDir, DIR_TABLES);
			if (!tableFolder.exists()) {
				// mkdir creates only the last path level. That is enough here because projectDir
				// was checked to exist.
				tableFolder.mkdir();
			}
			exportTables(tableFolder);
			
			File instancesFolder = new File(projectDir, DIR_INSTANCES);
			if (!instancesFolder.exists()) {
				instancesFolder.mkdir();
			}
			exportInstances(instancesFolder);
			
			File controlsDir = new File(projectDir, DIR_CONTROLS);
			if (!controlsDir.exists()) {
				controlsDir.mkdir();
			}
			exportControls(controlsDir);
			
			// The three single-file parts sit directly in projectDir, beside the three subfolders.
			File itensAcessoXmlFile = new File(projectDir, XMLFILE_ACCESS_ITENS);
			exportAccessItens(itensAcessoXmlFile);
			
			File systemScriptsXmlFile = new File(projectDir, XMLFILE_SYSTEM_SCRIPTS);
			exportSystemScripts(systemScriptsXmlFile);
			
			File termosI18n = new File(projectDir, XMLFILE_ITENS_I18N);
			exportI18n(termosI18n);
		}
	}
	
	/**
	 * Returns null when the file is valid. Otherwise it returns a SchemaError with the file path
	 * and the exception text. SAX and I/O failures never propagate from here. The resource name
	 * has no leading slash, so it resolves against this class's package: "xsd/table.xsd" is read
	 * from br/com/meldaria/skw/environment/builder/dd/xsd/table.xsd.
	 */
	private SchemaError validateXMLSchema(String resource, File xmlPath){
		SchemaError error = null;
		
        // The schema-language argument asks for a factory that reads W3C XML Schema documents.
        SchemaFactory factory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema"); 
        InputStream in = null;
        try {
			in = this.getClass().getResourceAsStream(resource);
	        Schema schema = factory.newSchema(new StreamSource(in));
	        Validator validator = schema.newValidator(); 
	        // Blocks external DTDs/entities in the validated document
	        validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            // A validation failure surfaces as SAXException and becomes a SchemaError below
            // instead of being thrown. The caller therefore still goes on to parse the file.
            validator.validate(new StreamSource(xmlPath)); 
		} catch (SAXException | IOException e) {
			error = new SchemaError(xmlPath.getAbsolutePath(), e.toString());
		} finally {
			// The schema stream is closed whether or not validation succeeded.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// Fail silently
				}
			}
		}
        
        return error;
	}
	
	/**
	 * Validates the file first and only records any schema error, then parses it with JDOM. A file
	 * that is not well-formed makes sax.build throw, which aborts loadFromProject. Existing access
	 * items are discarded before reading, so the set holds only this file's items.
	 */
	private void loadAccessItemFile(File iacFile) throws Exception {
		SAXBuilder sax = new SAXBuilder();
		// External general and parameter entities are turned off, so parsing uses only the content
		// of the file itself.
		sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
		sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		
		SchemaError err = validateXMLSchema(XSD_ACCESS_ITENS, iacFile);
		if (err != null) {
			this.schemaErrors.add(err);
		}
		
		Element accesItensElem = sax.build(iacFile).getRootElement();
		
		accessItens.clear();
		
		// Every direct child of the root becomes one item, whatever its element name; only the
		// schema check limits which names appear.
		for (Element itemElem : (List<Element>) accesItensElem.getChildren()) {
			AccessItemMetadata accessItem = new AccessItemMetadata();
			accessItem.load(itemElem);
			accessItens.add(accessItem);
		}
	}
	
	/**
	 * Same flow as loadAccessItemFile: validate and record, parse, clear systemScripts, then load
	 * one script per root child.
	 */
	private void loadSystemScriptsFile(File scpFile) throws Exception {
		SAXBuilder sax = new SAXBuilder();
		sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
		sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		
		SchemaError err = validateXMLSchema(XSD_SYSTEM_SCRIPTS, scpFile);
		if (err != null) {
			this.schemaErrors.add(err);
		}
		
		Element scriptsItensElem = sax.build(scpFile).getRootElement();
		systemScripts.clear();
		for (Element itemElem : (List<Element>) scriptsItensElem.getChildren()) {
			SystemScriptsMetadata script = new SystemScriptsMetadata();
			script.load(itemElem);
			systemScripts.add(script);
		}
	}
	
	/**
	 * Same flow for i18n terms. Terms for every locale are loaded; localeFilter acts only when
	 * importing.
	 */
	private void loadI18nFile(File i18nXml) throws Exception {
		SAXBuilder sax = new SAXBuilder();
		sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
		sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		
		SchemaError err = validateXMLSchema(XSD_I18N, i18nXml);
		if (err != null) {
			this.schemaErrors.add(err);
		}
		
		Element itensI18nElem = sax.build(i18nXml).getRootElement();
		
		itensI18n.clear();
		
		for (Element itemElem : (List<Element>) itensI18nElem.getChildren()) {
			VerbeteI18nMetadata i18n = new VerbeteI18nMetadata();
			i18n.load(itemElem);
			itensI18n.add(i18n);
		}
	}
	
	@SuppressWarnings("unchecked")
	private void loadTablesFiles(File tableDir) throws Exception {
		File[] tableXmls = tableDir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File child) {
				return child.getName().endsWith(".xml");
			}
		});
		
		SAXBuilder sax = new SAXBuilder();
		sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
		sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		
		// The five table-related maps are reset together because they are linked by table name and
		// field key. Clearing only some of them would mix fields from an earlier load with the new
		// tables.
		tables.clear();
		fieldsByTableName.clear();
		fields.clear();
		optionsByFieldsKey.clear();
		propertiesByFieldsKey.clear();
		
		// listFiles returns null when the folder cannot be listed; in that case the maps just stay
		// empty.
		if (tableXmls != null) {
			for (File xml : tableXmls) {
				
				// Each file is checked against the table schema before parsing. Its errors are
				// recorded and loading continues with the next steps.
				SchemaError err = validateXMLSchema(XSD_TABLE, xml);
				if (err != null) {
					this.schemaErrors.add(err);
				}
				
				TableMetadata table = new TableMetadata();
				Element tableElem = sax.build(xml).getRootElement();
				table.load(tableElem);
				// The table goes into the map before its fields are read, so the table is
				// registered even if reading a field later throws.
				tables.put(table.getName(), table);
				
				Collection<FieldMetadata> tableFields = new TreeSet<FieldMetadata>();
				fieldsByTableName.put(table.getName(), tableFields);
				
				// The fields element has to be present. getChild returns null when it is missing,
				// and the getChildren call on it then throws.
				List<Element> fieldElements = tableElem.getChild("fields").getChildren("field");
				
				for (Element fieldElem : fieldElements) {
					FieldMetadata field = new FieldMetadata();
					field.load(fieldElem, table.getName());
					
					tableFields.add(field);
					// The field's key is set by FieldMetadata.load from the element and the table
					// name. Two fields with the same key in one load leave the later one in
					// fields.
					fields.put(field.getKey(), field);
					
					// Every field gets an options set and a properties set even when they are
					// empty, which is why exportTables checks isEmpty before writing them.
					Collection<FieldOptionsMetadata> fieldOptionsList = new TreeSet<FieldOptionsMetadata>();
					optionsByFieldsKey.put(field.getKey(), fieldOptionsList);
					
					Element optionsElem = fieldElem.getChild("fieldOptions");
					
					if (optionsElem != null) {
						List<Element> opts = optionsElem.getChildren("option");
						for (Element fieldOption : opts) {
							FieldOptionsMetadata fieldOpt = new FieldOptionsMetadata();
							// FieldOptionsMetadata.load receives the element first and then the
							// table and field names.
							fieldOpt.load(fieldOption, table.getName(), field.getName());
							fieldOptionsList.add(fieldOpt);
						}
					}
					
					Collection<FieldPropertyMetadata> fieldProps = new TreeSet<FieldPropertyMetadata>();
					propertiesByFieldsKey.put(field.getKey(), fieldProps);
					
					Element fieldPropsElem = fieldElem.getChild("fieldProperties");
					
					if (fieldPropsElem != null) {
						List<Element> propElems = fieldPropsElem.getChildren("prop");
						for (Element fieldPropElem : propElems) {
							FieldPropertyMetadata fieldProp = new FieldPropertyMetadata();
							// FieldPropertyMetadata.load takes the element last, unlike
							// FieldOptionsMetadata.load above.
							fieldProp.load(table.getName(), field.getName(), fieldPropElem);
							fieldProps.add(fieldProp);
						}
					}
				}
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	private void loadInstanceFiles(File instancesDir) throws Exception {
		File[] instFiles = instancesDir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File child) {
				return child.getName().endsWith(".xml");
			}
		});
		
		SAXBuilder sax = new SAXBuilder();
		sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
		sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		
		// Both relationship maps are cleared along with instances because they refer to instances
		// by name.
		instances.clear();
		relationship.clear();
		relationshipByParentInst.clear();
		
		if (instFiles != null) {
			for (File xml : instFiles) {
				
				SchemaError err = validateXMLSchema(XSD_INSTANCE, xml);
				if (err != null) {
					this.schemaErrors.add(err);
				}
				
				Element instElem = null;
				
				try {
					instElem = sax.build(xml).getRootElement();
				} catch (Exception ex) {
					// The message reads "Arquivo XML inválido: " followed by the absolute path and
					// a period, then "Erro: " and the parser message. The "Erro:" part is left out
					// when the exception has no message.
					StringBuffer msg = new StringBuffer();
					
					msg.append("Arquivo XML inválido: ").append(xml.getAbsolutePath()).append(". ");
					
					if (ex.getMessage() != null) {
						msg.append("Erro: ").append(ex.getMessage());
					}
					
					Exception error = new Exception(msg.toString());
					// initCause keeps the original parse exception attached, so its stack trace is
					// still available to whoever catches this one.
					error.initCause(ex);
					
					throw error;
				}
				
				InstanceMetadata instance = new InstanceMetadata();
				
				instance.load(instElem);
				instances.put(instance.getName(), instance);
				
				Element rshipsElem = instElem.getChild("relationships");
				
				// Only instances with a relationships element get an entry in
				// relationshipByParentInst, which matches the null test in exportInstances.
				if (rshipsElem != null) {
					Collection<RelationshipMetadata> rshipsList = new TreeSet<RelationshipMetadata>();
					relationshipByParentInst.put(instance.getName(), rshipsList);
					Element rshipElem = null;
					List<Element> relations = rshipsElem.getChildren("relation");
					for (Element relationElement : relations) {
						rshipElem = relationElement;
						RelationshipMetadata rship = new RelationshipMetadata();
						// The instance name is passed in as the source of the relationship, so the
						// relation element only has to describe the other end.
						rship.load(rshipElem, instance.getName());
						// Each relationship is stored twice: in the flat map by its key and in
						// this instance's set. An equal key from another file overwrites the flat
						// entry but not the earlier set.
						relationship.put(rship.getKey(), rship);
						rshipsList.add(rship);
					}
				}
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	private void loadControlsFiles(File controlsDir) throws Exception {
		controls.clear();
		controlRshipByParents.clear();

		File[] ctrlFiles = controlsDir.listFiles(new FileFilter() {

			@Override
			public boolean accept(File child) {
				return child.getName().endsWith(".xml");
			}
		});

		SAXBuilder sax = new SAXBuilder();
		sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
		sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

		if (ctrlFiles != null) {
			for (File xml : ctrlFiles) {
				try {
					
					SchemaError err = validateXMLSchema(XSD_CONTROL, xml);
					if (err != null) {
						this.schemaErrors.add(err);
					}
					
					Element ctrlElem = sax.build(xml).getRootElement();
					ControlMetada ctrl = new ControlMetada();
					ctrl.load(ctrlElem);
					// Controls are keyed by the name read from the file, so two files with the
					// same control name leave only the later control in the map.
					controls.put(ctrl.getName(), ctrl);
					Element ctrlRshipsRootElem = ctrlElem.getChild("relationships");
					if (ctrlRshipsRootElem != null) {
						Collection<ControlRelationshipMetadata> ctrlRshipList = new TreeSet<ControlRelationshipMetadata>();
						controlRshipByParents.put(ctrl.getName(), ctrlRshipList);
						Element rshipElem = null;
						// Control relationships are read from ctrlRelationship children; instance
						// files use relation children instead.
						List<Element> ctrlRships = ctrlRshipsRootElem.getChildren("ctrlRelationship");
						for (Element ctrlRshipElem : ctrlRships) {
							rshipElem = ctrlRshipElem;
							ControlRelationshipMetadata ctrlRship = new ControlRelationshipMetadata();
							ctrlRship.load(rshipElem, ctrl.getName());
							ctrlRshipList.add(ctrlRship);
						}
					}
				} catch (Exception e) {
					String key = xml.getAbsolutePath();
					// The original exception is kept as the cause, so the underlying failure is
					// still reported after the file path.
					throw new Exception("Erro ao processar arquivo: " + key, e);
				}
			}
		}
	}
	
	/**
	 * Loads the six parts in a fixed order and stops at the first missing folder or file with
	 * IllegalStateException; parts loaded before that stay in memory. Schema problems do not stop
	 * loading, because they are only collected and then reported after every part has been read.
	 */
	public void loadFromProject(File projectDir) throws Exception {
		// projectDir must not be null. Unlike exportAsProject there is no null check, so a null
		// argument fails on the exists call.
		if (!projectDir.exists() || !projectDir.isDirectory()) {
			throw new IllegalStateException("O caminho informado não é um diretório válido: " + projectDir.getAbsolutePath());
		} else {
			// Cleared only after the folder check, so a failed call leaves the previous errors in
			// the list.
			schemaErrors.clear();
			File tableDir = new File(projectDir, DIR_TABLES);
			if (!tableDir.exists() || !tableDir.isDirectory()) {
				throw new IllegalStateException("Erro ao carregar Tabelas (TDDTAB), diretório de XMLs não encontrado: "
						+ tableDir.getAbsolutePath());
			} else {
				loadTablesFiles(tableDir);
			}
			
			File instanceDir = new File(projectDir, DIR_INSTANCES);
			if (!instanceDir.exists() || !instanceDir.isDirectory()) {
				throw new IllegalStateException("Erro ao carregar Instâncias (TDDINS), diretório de XMLs não encontrado: "
						+ instanceDir.getAbsolutePath());
			} else {
				loadInstanceFiles(instanceDir);
			}
			
			File ctrlsDir = new File(projectDir, DIR_CONTROLS);
			if (!ctrlsDir.exists() || !ctrlsDir.isDirectory()) {
				throw new IllegalStateException("Erro ao carregar Controles (TRDCON), diretório de XMLs não encontrado: "
						+ ctrlsDir.getAbsolutePath());
			} else {
				loadControlsFiles(ctrlsDir);
			}
			
			// The single files are only checked with exists. A directory with that name passes the
			// check and then fails when it is parsed.
			File iacFile = new File(projectDir, XMLFILE_ACCESS_ITENS);
			if (!iacFile.exists()) {
				throw new IllegalStateException("Erro ao carregar Itens de Acesso (TDDIAC), arquivo não encontrado: "
						+ iacFile.getAbsolutePath());
			} else {
				loadAccessItemFile(iacFile);
			}
			
			File scpFile = new File(projectDir, XMLFILE_SYSTEM_SCRIPTS);
			if (!scpFile.exists()) {
				throw new IllegalStateException("Erro ao carregar scripts dos sistema (TRDSCP), arquivo não encontrado: "
						+ scpFile.getAbsolutePath());
			} else {
				loadSystemScriptsFile(scpFile);
			}
			
			File i18nFile = new File(projectDir, XMLFILE_ITENS_I18N);
			if(!i18nFile.exists()) {
				throw new IllegalStateException("Erro ao carregar termos i18n (TDDI18N), arquivo não encontrado: "
						+ i18nFile.getAbsolutePath());
			} else {
				loadI18nFile(i18nFile);
			}
			
			// Every schema error goes to the handler in one ERROR message, one line each. Loading
			// then fails unless the system property dicionariodados.ignora.xsd is "true" (case
			// ignored); in that case the loaded data is kept despite the errors.
			if (schemaErrors.size() > 0) {
				StringBuilder sb = new StringBuilder();
				for (SchemaError se : schemaErrors) {
					sb.append(se + "\n");
				}
				msgHandler.showMsg(MsgHandler.MsgType.ERROR, sb.toString());
				if (!Boolean.getBoolean("dicionariodados.ignora.xsd")) {
					throw new Exception("XML de dicionário de dados possui erros estruturais!");
				}
			}
		}
	}
	
	/**
	 * Runs one query per part on a single Statement and reuses rs, closing each result set before
	 * the next query. For tables, fields, options, instances and controls, the PT_BR entry is
	 * overwritten with the description column of the main row. The maps are not cleared first, so
	 * rows are added to whatever an earlier load left.
	 */
	public void loadFromDataBase(Connection connection) throws Exception {
		
		Statement st = null;
		ResultSet rs = null;
		PreparedStatement ps = null;
		
		try {
			
			st = connection.createStatement();
			// The i18n manager shares this connection and is closed in the finally block together
			// with the statements.
			i18nQm = new I18nQueryManager(connection);
			
			rs = st.executeQuery(DDSqlHelper.queryTables());
			
			while (rs.next()) {
				TableMetadata t = new TableMetadata();
				t.load(rs);
				
				// The map returned by I18nQueryManager must be mutable, because PT_BR is put into
				// it right after.
				Map<String, String> i18nDescriptions = i18nQm.getTableDescriptions(rs.getString("NOMETAB"));
				i18nDescriptions.put("PT_BR", rs.getString("DESCRTAB"));
				t.setDescriptions(i18nDescriptions);
				
				tables.put(t.getName(), t);
			}
			
			EnvironmentUtil.close(rs);
			
			rs = st.executeQuery(DDSqlHelper.queryFields());
			
			while (rs.next()) {
				FieldMetadata f = new FieldMetadata();
				f.load(rs);
				
				Map<String, String> i18nDescriptions = i18nQm.getFieldsDescriptions(rs.getString("NOMETAB"), rs.getString("NOMECAMPO"));
				i18nDescriptions.put("PT_BR", rs.getString("DESCRCAMPO"));
				f.setDescriptions(i18nDescriptions);
				
				// this.fields is the map of all fields. The local fields below is the per-table
				// set and hides that field name inside the loop.
				this.fields.put(f.getKey(), f);
				
				Collection<FieldMetadata> fields = fieldsByTableName.get(f.getTable());
				
				if (fields == null) {
					fields = new TreeSet<FieldMetadata>();
					fieldsByTableName.put(f.getTable(), fields);
				}
				
				fields.add(f);
				fieldsByTableName.put(f.getTable(), fields);
			}
			EnvironmentUtil.close(rs);
			
			rs = st.executeQuery(DDSqlHelper.queryFieldProperties());
			
			while (rs.next()) {
				FieldPropertyMetadata p = new FieldPropertyMetadata();
				p.load(rs);
				
				// Properties are grouped by getFieldKey, which has to match FieldMetadata.getKey
				// for the import to find the field number.
				Collection<FieldPropertyMetadata> properties = propertiesByFieldsKey.get(p.getFieldKey());
				
				if (properties == null) {
					properties = new TreeSet<FieldPropertyMetadata>();
					propertiesByFieldsKey.put(p.getFieldKey(), properties);
				}
				
				properties.add(p);
			}
			
			EnvironmentUtil.close(rs);
			
			rs = st.executeQuery(DDSqlHelper.queryFieldOptions());
			
			while (rs.next()) {
				FieldOptionsMetadata o = new FieldOptionsMetadata();
				o.load(rs);
				
				// Option descriptions are looked up by table, field and option value, the same
				// three parts importFieldOptionsToDb uses to save them.
				Map<String, String> i18nDescriptions = i18nQm.getFieldOptionsDescriptions(rs.getString("NOMETAB"), rs.getString("NOMECAMPO"), rs.getString("VALOR"));
				i18nDescriptions.put("PT_BR", rs.getString("OPCAO"));
				o.setDescriptions(i18nDescriptions);
				
				Collection<FieldOptionsMetadata> options = optionsByFieldsKey.get(o.getFieldKey());
				
				if (options == null) {
					options = new TreeSet<FieldOptionsMetadata>();
					optionsByFieldsKey.put(o.getFieldKey(), options);
				}
				
				options.add(o);
			}
			
			EnvironmentUtil.close(rs);
			
			rs = st.executeQuery(DDSqlHelper.queryInstances());
			
			while (rs.next()) {
				InstanceMetadata i = new InstanceMetadata();
				i.load(rs);
				
				Map<String, String> i18nDescriptions = i18nQm.getInstanceDescriptions(rs.getString("NOMEINSTANCIA"));
				i18nDescriptions.put("PT_BR", rs.getString("DESCRINSTANCIA"));
				i.setDescriptions(i18nDescriptions);
				
				instances.put(i.getName(), i);
			}
			
			EnvironmentUtil.close(rs);
			
			rs = st.executeQuery(DDSqlHelper.queryInstRelationship());
			// This prepared relationship-fields query is handed to RelationshipMetadata.load for
			// each row and closed together with rs after the loop.
			ps = connection.prepareStatement(DDSqlHelper.queryRelationshipFields());
			
			while (rs.next()) {
				
				RelationshipMetadata r = new RelationshipMetadata();
				r.load(rs, ps);
				
				this.relationship.put(r.getKey(), r);
				
				// The local relationship set hides the relationship field map. It holds the group
				// for the relationship's source instance and is created on first use.
				Collection<RelationshipMetadata> relationship = relationshipByParentInst.get(r.getFromEntity());
				
				if (relationship == null) {
					relationship = new TreeSet<RelationshipMetadata>();
					relationshipByParentInst.put(r.getFromEntity(), relationship);
				}
				
				relationship.add(r);
			}
			
			EnvironmentUtil.close(rs, ps);
			
			rs = st.executeQuery(DDSqlHelper.queryControls());
			// The prepared control-properties query is handed to ControlMetada.load for each
			// control row and closed with rs after the loop.
			ps = connection.prepareStatement(DDSqlHelper.queyControlsProperties());
			
			while (rs.next()) {
				ControlMetada ctrl = new ControlMetada();
				ctrl.load(rs, ps);
				
				Map<String, String> i18nDescriptions = i18nQm.getControlDescriptions(rs.getString("NOME"));
				i18nDescriptions.put("PT_BR", rs.getString("DESCRCONTROLE"));
				ctrl.setDescriptions(i18nDescriptions);
				
				controls.put(ctrl.getName(), ctrl);
			}
			
			EnvironmentUtil.close(rs,ps);
			
			rs = st.executeQuery(DDSqlHelper.queryAcessItem());
			
			while (rs.next()) {
				AccessItemMetadata acessItem = new AccessItemMetadata();
				acessItem.load(rs);
				accessItens.add(acessItem);
			}
			
			EnvironmentUtil.close(rs);
			
			rs = st.executeQuery(DDSqlHelper.queryControlRelationship());
			
			while (rs.next()) {
				ControlRelationshipMetadata ctrlRel = new ControlRelationshipMetadata();
				ctrlRel.load(rs);
				
				// Control relationships are grouped by source control name, the same grouping
				// loadControlsFiles builds from each control's file.
				Collection<ControlRelationshipMetadata> parentCtrlRship = controlRshipByParents.get(ctrlRel.getFromCtrl());
				
				if (parentCtrlRship == null) {
					parentCtrlRship = new TreeSet<ControlRelationshipMetadata>();
					controlRshipByParents.put(ctrlRel.getFromCtrl(), parentCtrlRship);
				}
				parentCtrlRship.add(ctrlRel);
			}
			
			rs = st.executeQuery(DDSqlHelper.querySystemScripts());
			
			while (rs.next()) {
				SystemScriptsMetadata script = new SystemScriptsMetadata();
				script.load(rs);
				systemScripts.add(script);
			}
			
			rs = st.executeQuery(DDSqlHelper.getQueryItemI18n());
			
			while (rs.next()) {
				VerbeteI18nMetadata i18n = new VerbeteI18nMetadata();
				i18n.load(rs);
				itensI18n.add(i18n);
			}
			
		} finally{
			// Passes the last result set, the statement, the last prepared statement and the i18n
			// manager to EnvironmentUtil.close.
			EnvironmentUtil.close(rs,st,ps,i18nQm);
		}
	}
	
	/**
	 * Writes the whole in-memory dictionary with auto-commit off and commits once at the end. Any
	 * exception triggers a rollback attempt and is then rethrown unchanged; a failure of the
	 * rollback itself is ignored, so the original exception is the one reported.
	 */
	public void importToDataBase(Connection connection) throws Exception {
		
		if (msgHandler == null) {
			msgHandler = new DefaultMsgHandler();
		}
		
		// The user name is trimmed before the prefix test, so trailing blanks in the reported name
		// do not affect the check.
		String dbUser = connection.getMetaData().getUserName().trim();

		// Se o usuário da conexão for DESJAVA
		if (dbUser.startsWith("DESJAVA") && !EnvironmentUtil.isOracleXE(connection)) {
			// This return happens before auto-commit is changed, so a skipped database gets only
			// the INFO message, with no writes and no change to the connection.
			msgHandler.showMsg(MsgHandler.MsgType.INFO,
					"O processo de atualização do DICIONÁRIO DE DADOS está sendo DESCONSIDERADO "
							+ " a base " + dbUser + " é uma base de DESENVOLVIMENTO");
			return;
		}
		
		try {
			connection.setAutoCommit(false);
			// The two DDSqlHelper housekeeping calls run at the start and the end inside the same
			// transaction, so a failure rolls them back along with the rest.
			DDSqlHelper.resetaColunaControle(connection);
			i18nQm = new I18nQueryManager(connection);
			// Runs before any step saves descriptions through i18nQm.
			i18nQm.removeAllDescriptions();
			
			msgHandler.showMsg(MsgHandler.MsgType.INFO, "Importando Tabelas...");
			// Table import returns each table's sequence field name. That name can only be turned
			// into a field number after importFieldsToDb has written the fields, so
			// updateCamposNumeracao comes after it.
			Map<String, String> camposNumeracaoPorTabelas = importTablesToDb(connection);
			
			msgHandler.showMsg(MsgHandler.MsgType.INFO, "Importando Campos...");
			// fieldsByKey maps each field key to its field number. It covers every field in
			// memory, new or existing, and is what options and properties need.
			Map<String, BigDecimal> fieldsByKey = importFieldsToDb(connection);
			
			msgHandler.showMsg(MsgHandler.MsgType.INFO, "- Atualizando campos de numeração das tabelas...");
			updateCamposNumeracao(connection, camposNumeracaoPorTabelas);
			
			msgHandler.showMsg(MsgHandler.MsgType.INFO, "Importando Opções de Campos...");
			importFieldOptionsToDb(connection, fieldsByKey);
			
			msgHandler.showMsg(MsgHandler.MsgType.INFO, "Importando Propriedades de Campos...");
			importFieldPropertiesToDb(connection, fieldsByKey);
			
			msgHandler.showMsg(MsgHandler.MsgType.INFO, "Importando Instâncias...");
			// instancesByName maps instance name to number for relationship import. It covers all
			// instances in memory, including ones that already existed.
			Map<String, BigDecimal> instancesByName = importInstancesToDb(connection);
			
			msgHandler.showMsg(MsgHandler.MsgType.INFO, "Importando Relacionamento de Instâncias...");
			importInstanceRelationshipToDb(connection, instancesByName);
			
			msgHandler.showMsg(MsgHandler.MsgType.INFO, "Importando Controles...");
			// controlByName plays the same role for control relationships.
			Map<String, BigDecimal> controlByName = importControlsToDb(connection);
			
			msgHandler.showMsg(MsgHandler.MsgType.INFO, "Importando Relacionamento de Controles...");
			importControlRelationshipToDb(connection, controlByName);
			
			msgHandler.showMsg(MsgHandler.MsgType.INFO, "Importando Itens de Acesso...");
			importAccessItemToDb(connection);
			
			msgHandler.showMsg(MsgHandler.MsgType.INFO, "Importando Scripts do Sistema...");
			importSystemScripts(connection);
			
			msgHandler.showMsg(MsgHandler.MsgType.INFO, "Importando Termos i18n...");
			importItemI18n(connection);
			DDSqlHelper.limpaObjetosObsoletos(connection);
			
			connection.commit();
			
		} catch (Exception e){
			try { connection.rollback(); } catch (Exception e2) {/*fail silently*/}
		    throw e;
		} finally {
			EnvironmentUtil.close(i18nQm);
		}
	}
	
	/**
	 * For each term, looks it up by key and locale and then either updates its text or inserts a
	 * new row. Terms that localeFilter rejects are skipped, so their rows in the database stay as
	 * they are.
	 */
	private void importItemI18n(Connection connection) throws Exception {
		PreparedStatement psExistsI18n = null;
		PreparedStatement psInsertI18n = null;
		PreparedStatement psUpdateI18n = null;
		ResultSet rs = null;
		
		try{
			psExistsI18n = connection.prepareStatement(DDSqlHelper.getExistsI18n());
			psInsertI18n = connection.prepareStatement(DDSqlHelper.getInsertI18n());
			psUpdateI18n = connection.prepareStatement(DDSqlHelper.getUpdateI18n());
			
			for (VerbeteI18nMetadata i18n : itensI18n) {
				
				if (localeFilter != null && !localeFilter.match(i18n.getLocale())) {
					continue;
				}
				
				// Key and locale together identify a term, so the same key can hold one text per
				// locale.
				psExistsI18n.setString(1, i18n.getKey());
				psExistsI18n.setString(2, i18n.getLocale());
				rs = psExistsI18n.executeQuery();
				
				if (rs.next()) {
					psUpdateI18n.setString(1, i18n.getText());
					psUpdateI18n.setString(2, i18n.getKey());
					psUpdateI18n.setString(3, i18n.getLocale());
					psUpdateI18n.executeUpdate();
				} else {
					psInsertI18n.setString(1, i18n.getKey());
					psInsertI18n.setString(2, i18n.getLocale());
					psInsertI18n.setString(3, i18n.getText());
					psInsertI18n.executeUpdate();
				}
			}
		} finally {
			EnvironmentUtil.close(psExistsI18n, psInsertI18n, psUpdateI18n);	
		}
		
	}
	
	/**
	 * Scripts are matched by name and type. A matching row gets its content replaced, and any
	 * other script is inserted.
	 */
	private void importSystemScripts(Connection connection) throws Exception {
		PreparedStatement psExistsScp = null;
		PreparedStatement psInsertScp = null;
		PreparedStatement psUpdateScp = null;
		ResultSet rs = null;
		
		try{
			psExistsScp = connection.prepareStatement(DDSqlHelper.getExistsSystemScript());
			psInsertScp = connection.prepareStatement(DDSqlHelper.getInsertSystemScript());
			psUpdateScp = connection.prepareStatement(DDSqlHelper.getUpdateSystemScript());
			
			for (SystemScriptsMetadata script : systemScripts) {
				psExistsScp.setString(1, script.getName());
				psExistsScp.setString(2, script.getType());
				rs = psExistsScp.executeQuery();
				if (rs.next()) {
					psUpdateScp.setString(1, script.getContent());
					psUpdateScp.setString(2, script.getName());
					psUpdateScp.setString(3, script.getType());
					psUpdateScp.executeUpdate();
				} else {
					psInsertScp.setString(1, script.getName());
					psInsertScp.setString(2, script.getType());
					psInsertScp.setString(3, script.getContent());
					psInsertScp.executeUpdate();
				}
			}
		} finally {
			EnvironmentUtil.close(psExistsScp,psInsertScp,psUpdateScp);
		}
		
	}
	
	/**
	 * Access items are matched by access id and acronym. Sequence and description are updated on a
	 * match, and anything else is inserted.
	 */
	private void importAccessItemToDb(Connection connection) throws Exception {
		PreparedStatement psExistsIac = null;
		PreparedStatement psInsertIac = null;
		PreparedStatement psUpdateIac = null;
		ResultSet rs = null;
		
		try{
			psExistsIac = connection.prepareStatement(DDSqlHelper.getExistsAcessItem());
			psInsertIac = connection.prepareStatement(DDSqlHelper.getInsertAcessItem());
			psUpdateIac = connection.prepareStatement(DDSqlHelper.getUpdateAcessItem());
			
			for (AccessItemMetadata iac : accessItens) {
				psExistsIac.setString(1, iac.getAcessId());
				psExistsIac.setString(2, iac.getAcronym());
				
				rs = psExistsIac.executeQuery();
				
				if (rs.next()) {
					psUpdateIac.setBigDecimal(1, iac.getSequence());
					psUpdateIac.setString(2, iac.getDescription());
					psUpdateIac.setString(3, iac.getAcessId());
					psUpdateIac.setString(4, iac.getAcronym());
					psUpdateIac.executeUpdate();
				} else {
					psInsertIac.setString(1, iac.getAcessId());
					psInsertIac.setString(2, iac.getAcronym());
					psInsertIac.setBigDecimal(3, iac.getSequence());
					psInsertIac.setString(4, iac.getDescription());
					psInsertIac.executeUpdate();
				}
			}
		} finally {
			EnvironmentUtil.close(psExistsIac, psInsertIac, psUpdateIac);
		}
	}
	
	/**
	 * Resolves both ends of each relationship through controlByName from importControlsToDb. A
	 * control name absent from that map throws IllegalStateException and the whole import rolls
	 * back. An existing pair only has its order updated.
	 */
	private void importControlRelationshipToDb(Connection connection, Map<String, BigDecimal> controlByName) throws Exception {
		
		PreparedStatement psExistsCtrlRship = null;
		PreparedStatement psInsertCtrlRship = null;
		PreparedStatement psUpdateCtrlRship = null;
		
		try {
			psExistsCtrlRship = connection.prepareStatement(DDSqlHelper.getExistsControlRelationship());
			psInsertCtrlRship = connection.prepareStatement(DDSqlHelper.getInsertControlRelationship());
			psUpdateCtrlRship = connection.prepareStatement(DDSqlHelper.getUpdateControlRelationship());
			
			for (Collection<ControlRelationshipMetadata> relationShips : controlRshipByParents.values()) {
				for (ControlRelationshipMetadata ctrlRel : relationShips) {
					
					// controlByName only holds controls loaded into memory, so a relationship to a
					// control that exists only in the database also fails here.
					BigDecimal nuControlePai = controlByName.get(ctrlRel.getFromCtrl());
					
					if (nuControlePai == null) {
						StringBuilder err = new StringBuilder();
						err.append("Erro ao inserir a relancionamento entre controles ");
						err.append(ctrlRel.getFromCtrl()).append("->").append(ctrlRel.getToCtrl());
						err.append(". 'Controle Pai' não existe!");
						throw new IllegalStateException(err.toString());
					}
					
					BigDecimal nuControleFilho = controlByName.get(ctrlRel.getToCtrl());
					
					if (nuControleFilho == null) {
						StringBuilder err = new StringBuilder();
						err.append("Erro ao inserir a relancionamento entre controles ");
						err.append(ctrlRel.getFromCtrl()).append("->").append(ctrlRel.getToCtrl());
						err.append(". 'Controle Filho' não existe!");
						throw new IllegalStateException(err.toString());
					}
					
					psExistsCtrlRship.setBigDecimal(1, nuControlePai);
					psExistsCtrlRship.setBigDecimal(2, nuControleFilho);
					
					// Existence is checked on the pair of control numbers, so there is at most one
					// row per source and target.
					ResultSet rs = psExistsCtrlRship.executeQuery();
					
					if (rs.next()) {
						psUpdateCtrlRship.setBigDecimal(1, ctrlRel.getOrder());
						psUpdateCtrlRship.setBigDecimal(2, nuControlePai);
						psUpdateCtrlRship.setBigDecimal(3, nuControleFilho);
						
						psUpdateCtrlRship.executeUpdate();
					} else {
						psInsertCtrlRship.setBigDecimal(1, nuControlePai);
						psInsertCtrlRship.setBigDecimal(2, nuControleFilho);
						psInsertCtrlRship.setBigDecimal(3, ctrlRel.getOrder());
						
						psInsertCtrlRship.executeUpdate();
					}
				}
			}
		} finally {
			EnvironmentUtil.close(psExistsCtrlRship, psInsertCtrlRship, psUpdateCtrlRship);
		}
	}
	
	/**
	 * Numbers for new controls are handed out locally: nextNuControle is read once and then
	 * incremented for each insert, without re-reading the database in between. For example, if
	 * getNextNuControle returns 50 and controls A (new), B (stored as 7) and C (new) are processed
	 * in name order, A gets 50, B keeps 7 and C gets 51.
	 */
	private Map<String, BigDecimal> importControlsToDb(Connection connection) throws Exception {
		Map<String, BigDecimal> controlByName = new TreeMap<String, BigDecimal>();
		ResultSet rs = null;
		PreparedStatement psGetNuControle = null;
		PreparedStatement psInsertCtrl = null;
		PreparedStatement psUpdCtrl = null;
		PreparedStatement psExistsEvent = null;
		PreparedStatement psInsertEvent = null;
		PreparedStatement psUpdateEvent = null;
		PreparedStatement psExistsProp = null;
		PreparedStatement psInsertProp = null;
		PreparedStatement psUpdProp = null;
		
		try {
			BigDecimal nextNuControle = DDSqlHelper.getNextNuControle(connection);
			psGetNuControle = connection.prepareStatement(DDSqlHelper.getNuControleQuery());
			psInsertCtrl = connection.prepareStatement(DDSqlHelper.getInsertControl());
			psUpdCtrl = connection.prepareStatement(DDSqlHelper.getUpdateControl());
			
			psExistsEvent = connection.prepareStatement(DDSqlHelper.getExistsEventCtrl());
			psInsertEvent = connection.prepareStatement(DDSqlHelper.getInsertEventCtrl());
			psUpdateEvent = connection.prepareStatement(DDSqlHelper.getUpdEventCtrl());
			
			psExistsProp = connection.prepareStatement(DDSqlHelper.getExistsCtrlProperty());
			psInsertProp = connection.prepareStatement(DDSqlHelper.getInsertCtrlProperty());
			psUpdProp = connection.prepareStatement(DDSqlHelper.getUpdateCtrlProperty());
			
			for (ControlMetada ctrl : controls.values()) {
				
				BigDecimal nuControle = null;
				
				// Existing controls are found by name, so renaming a control in the XML makes it a
				// new control with a new number.
				psGetNuControle.setString(1, ctrl.getName());
				rs = psGetNuControle.executeQuery();
				
				if (rs.next()) {
					nuControle = rs.getBigDecimal(1);
				}
				
				Map<String, String> descriptions = ctrl.getDescriptions();
				// Descriptions are saved by control name before the row is written. The PT_BR
				// entry is also stored in the control row itself.
				i18nQm.saveControlDescriptions(ctrl.getName(), descriptions);
				
				if (nuControle == null) {
					nuControle = nextNuControle;
					nextNuControle = nextNuControle.add(BigDecimal.ONE);
					
					psInsertCtrl.setBigDecimal(1, nuControle);
					psInsertCtrl.setString(2, ctrl.getName());
					psInsertCtrl.setString(3, descriptions.get("PT_BR"));
					psInsertCtrl.setString(4, ctrl.getType());
					psInsertCtrl.setString(5, ctrl.getChildrenType());
					
					psInsertCtrl.executeUpdate();
				} else {
					psUpdCtrl.setString(1, ctrl.getName());
					psUpdCtrl.setString(2, descriptions.get("PT_BR"));
					psUpdCtrl.setString(3, ctrl.getType());
					psUpdCtrl.setString(4, ctrl.getChildrenType());
					psUpdCtrl.setBigDecimal(5, nuControle);
					
					psUpdCtrl.executeUpdate();
				}
				
				// Both new and existing controls are recorded, so a relationship can point at any
				// control in memory.
				controlByName.put(ctrl.getName(), nuControle);
				
				// Each control has a single event row holding its URL, upserted by control number.
				psExistsEvent.setBigDecimal(1, nuControle);
				rs = psExistsEvent.executeQuery();
				
				if (rs.next()) {
					psUpdateEvent.setString(1, ctrl.getUrl());
					psUpdateEvent.setBigDecimal(2, nuControle);
					psUpdateEvent.executeUpdate();
				} else {
					psInsertEvent.setBigDecimal(1, nuControle);
					psInsertEvent.setString(2, ctrl.getUrl());
					psInsertEvent.executeUpdate();
				}
				
				// Properties are upserted by control number and property name. Properties that are
				// already stored but absent from the map are not touched here.
				for (Map.Entry<String, String> prop : ctrl.getProperties().entrySet()) {
					
					psExistsProp.setBigDecimal(1, nuControle);
					psExistsProp.setString(2, prop.getKey());
					rs = psExistsProp.executeQuery();
					
					if (rs.next()) {
						psUpdProp.setString(1, prop.getValue());
						psUpdProp.setBigDecimal(2, nuControle);
						psUpdProp.setString(3, prop.getKey());
						psUpdProp.executeUpdate();
					} else {
						psInsertProp.setBigDecimal(1, nuControle);
						psInsertProp.setString(2, prop.getKey());
						psInsertProp.setString(3, prop.getValue());
						psInsertProp.executeUpdate();
					}
				}
			}
			
		} finally {
			// i18nQm is closed here as well as in importToDataBase's finally block.
			EnvironmentUtil.close(psGetNuControle, psInsertCtrl, psUpdCtrl);
			EnvironmentUtil.close(psExistsEvent, psInsertEvent, psUpdateEvent);
			EnvironmentUtil.close(psExistsProp, psInsertProp, psUpdProp);
			EnvironmentUtil.close(i18nQm);
		}
		
		return controlByName;
	}
	
	/**
	 * For each relationship in the flat map, resolves both instance numbers and upserts the
	 * relationship row. Then, for each field pair (source field name to destination field name),
	 * it looks up each field's number within its own instance and upserts the pair row. Any
	 * unresolved instance or field throws IllegalStateException.
	 */
	private void importInstanceRelationshipToDb(Connection connection, Map<String, BigDecimal> instancesByName) throws Exception {
		
		PreparedStatement psExistsRelationship = null;
		PreparedStatement psUpdInstanceRelationship = null;
		PreparedStatement psInsertInstanceRelationship = null;
		PreparedStatement psGetNuCampoInst = null;
		
		PreparedStatement psExistsRshipFields = null; 
		PreparedStatement psInsertRshipFields = null;
		PreparedStatement psUpdRshipFields = null;
		
		ResultSet rs = null;
		
		try {
			
			psExistsRelationship = connection.prepareStatement(DDSqlHelper.getExistsInstanceRelationship());
			psUpdInstanceRelationship = connection.prepareStatement(DDSqlHelper.getUpdInstanceRelationship());
			psInsertInstanceRelationship = connection.prepareStatement(DDSqlHelper.getInsertInstanceRelationship());
			
			psExistsRshipFields = connection.prepareStatement(DDSqlHelper.getExistsFieldsRelationship());
			psInsertRshipFields = connection.prepareStatement(DDSqlHelper.getInsertFieldsRelationship());
			psUpdRshipFields = connection.prepareStatement(DDSqlHelper.getUpdFieldsRelationship());
			
			psGetNuCampoInst = connection.prepareStatement(DDSqlHelper.getQueryNucampoFromInstance());
			
			for (RelationshipMetadata instRshipMd : relationship.values()) {

				// instancesByName comes from importInstancesToDb in the same transaction, so
				// instances inserted moments earlier are already found here.
				BigDecimal nuInstOrig = instancesByName.get(instRshipMd.getFromEntity());

				if (nuInstOrig == null) {
					StringBuilder err = new StringBuilder();
					err.append("Erro ao inserir o relancionamento ");
					err.append(instRshipMd.getFromEntity()).append("->").append(instRshipMd.getToEntity());
					err.append(". 'Instância de Origem' não existe!");
					throw new IllegalStateException(err.toString());
				}

				BigDecimal nuInstDest = instancesByName.get(instRshipMd.getToEntity());

				if (nuInstDest == null) {
					StringBuilder err = new StringBuilder();
					err.append("Erro ao inserir o relancionamento ");
					err.append(instRshipMd.getFromEntity()).append("->").append(instRshipMd.getToEntity());
					err.append(". 'Instância de Destino' não existe!");
					throw new IllegalStateException(err.toString());
				}

				psExistsRelationship.setBigDecimal(1, nuInstOrig);
				psExistsRelationship.setBigDecimal(2, nuInstDest);

				rs = psExistsRelationship.executeQuery();
				
				if (rs.next()) {
					psUpdInstanceRelationship.setString(1, instRshipMd.getType());
					psUpdInstanceRelationship.setString(2, instRshipMd.getCondition());
					psUpdInstanceRelationship.setString(3, instRshipMd.getExpression());
					// Booleans are stored as "S" or "N" in this and the other import steps.
					psUpdInstanceRelationship.setString(4, instRshipMd.isInsertFlag() ? "S" : "N");
					psUpdInstanceRelationship.setString(5, instRshipMd.isUpdateFlag() ? "S" : "N");
					psUpdInstanceRelationship.setString(6, instRshipMd.isRemoveFlag() ? "S" : "N");
					psUpdInstanceRelationship.setBigDecimal(7, nuInstOrig);
					psUpdInstanceRelationship.setBigDecimal(8, nuInstDest);
					psUpdInstanceRelationship.executeUpdate();
				} else {
					psInsertInstanceRelationship.setBigDecimal(1, nuInstOrig);
					psInsertInstanceRelationship.setBigDecimal(2, nuInstDest);
					psInsertInstanceRelationship.setString(3, instRshipMd.getType());
					psInsertInstanceRelationship.setString(4, instRshipMd.getCondition());
					psInsertInstanceRelationship.setString(5, instRshipMd.getExpression());
					psInsertInstanceRelationship.setString(6, instRshipMd.isInsertFlag() ? "S" : "N");
					psInsertInstanceRelationship.setString(7, instRshipMd.isUpdateFlag() ? "S" : "N");
					psInsertInstanceRelationship.setString(8, instRshipMd.isRemoveFlag() ? "S" : "N");
					psInsertInstanceRelationship.executeUpdate();
				}

				// The result set is closed before rs is reused for the field lookups below.
				EnvironmentUtil.close(rs);
				
				Set<Map.Entry<String, String>> fieldsRship = instRshipMd.getFields().entrySet();
				
				for (Map.Entry<String, String> fieldPair : fieldsRship) {
					
					// The same prepared query resolves both ends: first the source field within
					// the source instance, then, with parameters reset, the destination field
					// within the destination instance.
					psGetNuCampoInst.setBigDecimal(1, nuInstOrig);
					psGetNuCampoInst.setString(2, fieldPair.getKey());
					
					rs = psGetNuCampoInst.executeQuery();
					
					BigDecimal nuCampoOrig = null;
					if (rs.next()) {
						nuCampoOrig = rs.getBigDecimal(1);
					}
					
					EnvironmentUtil.close(rs);
					
					if (nuCampoOrig == null) {
						StringBuilder err = new StringBuilder();
						err.append("Erro ao inserir o relancionamento ");
						err.append(instRshipMd.getFromEntity()).append("->").append(instRshipMd.getToEntity());
						err.append(". 'Campo de Origem' não existe: ").append(fieldPair.getKey());
						throw new IllegalStateException(err.toString());
					}
					
					psGetNuCampoInst.setBigDecimal(1, nuInstDest);
					psGetNuCampoInst.setString(2, fieldPair.getValue());
					
					rs = psGetNuCampoInst.executeQuery();
					
					BigDecimal nuCampoDest = null;
					
					if (rs.next()) {
						nuCampoDest = rs.getBigDecimal(1);
					}
					
					EnvironmentUtil.close(rs);
					
					if (nuCampoDest == null) {
						StringBuilder err = new StringBuilder();
						err.append("Erro ao inserir o relancionamento ");
						err.append(instRshipMd.getFromEntity()).append("->").append(instRshipMd.getToEntity());
						err.append(". 'Campo de Destino' não existe: ").append(fieldPair.getValue());
						throw new IllegalStateException(err.toString());
					}
					
					psExistsRshipFields.setBigDecimal(1, nuInstOrig);
					psExistsRshipFields.setBigDecimal(2, nuInstDest);
					psExistsRshipFields.setBigDecimal(3, nuCampoOrig);
					psExistsRshipFields.setBigDecimal(4, nuCampoDest);
					
					rs = psExistsRshipFields.executeQuery();
					
					// On a match, the update receives the same four numbers it was found with, so
					// no other column is set from here.
					if (rs.next()) {
						psUpdRshipFields.setBigDecimal(1, nuInstOrig);
						psUpdRshipFields.setBigDecimal(2, nuInstDest);
						psUpdRshipFields.setBigDecimal(3, nuCampoOrig);
						psUpdRshipFields.setBigDecimal(4, nuCampoDest);
						psUpdRshipFields.executeUpdate();
					} else {
						psInsertRshipFields.setBigDecimal(1, nuInstOrig);
						psInsertRshipFields.setBigDecimal(2, nuInstDest);
						psInsertRshipFields.setBigDecimal(3, nuCampoOrig);
						psInsertRshipFields.setBigDecimal(4, nuCampoDest);
						psInsertRshipFields.executeUpdate();
					}
					EnvironmentUtil.close(rs);
				}
			}
		} finally {
			EnvironmentUtil.close(psExistsRelationship, psInsertInstanceRelationship, psUpdInstanceRelationship);
			EnvironmentUtil.close(psExistsRshipFields, psInsertRshipFields, psUpdRshipFields, psGetNuCampoInst);
		}
	}
	
	/**
	 * First pass: upserts every instance by name and hands out numbers from a local counter, the
	 * same way importControlsToDb does. Parent links are set in a second pass, because a parent
	 * may sort after its child and so have no number yet when the child is written.
	 */
	private Map<String, BigDecimal> importInstancesToDb(Connection connection) throws Exception {
		
		Map<String, BigDecimal> instancesByName = new TreeMap<String, BigDecimal>();
		// Holds only instances that name a parent, keyed by their own number, so the second pass
		// can update each child row directly.
		Map<BigDecimal, InstanceMetadata> instWithParent = new TreeMap<BigDecimal, InstanceMetadata>();
		
		PreparedStatement psExistInst = null;
		PreparedStatement psInsertInst = null;
		PreparedStatement psUpdInst = null;
		
		ResultSet rs = null;

		try {
			
			psExistInst = connection.prepareStatement(DDSqlHelper.getExistsInstance());
			psInsertInst = connection.prepareStatement(DDSqlHelper.getInsertInstance());
			psUpdInst = connection.prepareStatement(DDSqlHelper.getUpdateInstance());
			
			BigDecimal currNuInstancia = DDSqlHelper.getNextNuInstancia(connection);
			
			for (InstanceMetadata instanceMd : instances.values()) {

				BigDecimal nuInst = null;

				psExistInst.setString(1, instanceMd.getName());

				rs = psExistInst.executeQuery();

				if (rs.next()) {
					nuInst = rs.getBigDecimal(1);
				}
				EnvironmentUtil.close(rs);

				Map<String, String> descriptions = instanceMd.getDescriptions();
				// Descriptions are saved by instance name before the row is written, and the PT_BR
				// entry also goes into the instance row.
				i18nQm.saveInstanceDescriptions(instanceMd.getName(), descriptions);
				
				if (nuInst == null) {
					nuInst = currNuInstancia;
					currNuInstancia = currNuInstancia.add(BigDecimal.ONE);
					psInsertInst.setBigDecimal(1, nuInst);
					psInsertInst.setString(2, instanceMd.getName());
					psInsertInst.setString(3, descriptions.get("PT_BR"));
					psInsertInst.setString(4, instanceMd.getTableName());
					psInsertInst.setString(5, instanceMd.getExpression());
					psInsertInst.setString(6, instanceMd.getResourceId());
					psInsertInst.setString(7, instanceMd.isRoot() ? "S" : "N");
					psInsertInst.setString(8, instanceMd.isFilter() ? "S" : "N");
					psInsertInst.setString(9, instanceMd.isActive() ? "S" : "N");
					psInsertInst.setString(10, instanceMd.getScriptName());

					psInsertInst.executeUpdate();
				} else {
					psUpdInst.setString(1, descriptions.get("PT_BR"));
					psUpdInst.setString(2, instanceMd.getTableName());
					psUpdInst.setString(3, instanceMd.getExpression());
					psUpdInst.setString(4, instanceMd.getResourceId());
					psUpdInst.setString(5, instanceMd.isRoot() ? "S" : "N");
					psUpdInst.setString(6, instanceMd.isFilter() ? "S" : "N");
					psUpdInst.setString(7, instanceMd.isActive() ? "S" : "N");
					psUpdInst.setString(8, instanceMd.getScriptName());
					psUpdInst.setBigDecimal(9, nuInst);
					psUpdInst.executeUpdate();
				}

				instancesByName.put(instanceMd.getName(), nuInst);

				if (instanceMd.getParentInstance() != null) {
					instWithParent.put(nuInst, instanceMd);
				}
			}
			
		} finally {
			EnvironmentUtil.close(psExistInst, psInsertInst, psUpdInst);
		}
		
		// The parent pass runs after the first loop's statements are closed. If preparing this
		// statement throws, the exception reaches importToDataBase, which rolls back.
		PreparedStatement psUpdInstanciaPai = connection.prepareStatement(DDSqlHelper.getUpdateParentInstance());
		
		msgHandler.showMsg(MsgHandler.MsgType.INFO, "- Atualizando referências das Instâncias Pai...");
		
		try {
			
			for (BigDecimal nuInstancia : instWithParent.keySet()) {

				InstanceMetadata iMd = instWithParent.get(nuInstancia);

				// Example: child A names parent Z. When A is written in the first pass Z has no
				// number yet; once the loop ends instancesByName holds both, and this pass sets
				// A's parent column to Z's number.
				BigDecimal nuInstanciaPai = instancesByName.get(iMd.getParentInstance());

				// A parent name that is not among the instances in memory throws, which aborts the
				// import. The check uses containsKey, so the parent must have been loaded in this
				// run, not only exist in the database.
				if (!instancesByName.containsKey(iMd.getParentInstance())) {
					StringBuilder err = new StringBuilder();
					err.append("Erro ao inserir a instância '").append(iMd.getName()).append("'.");
					err.append("Instancia Pai (").append(iMd.getParentInstance()).append(") não foi localizada!");
					throw new IllegalStateException(err.toString());
				}
				
				psUpdInstanciaPai.setBigDecimal(1, nuInstanciaPai);
				psUpdInstanciaPai.setBigDecimal(2, nuInstancia);
				psUpdInstanciaPai.executeUpdate();
			}
			
		} finally {
			EnvironmentUtil.close(psUpdInstanciaPai);	
		}

		return instancesByName;
	}
	
	/**
	 * Upserts each property by field number and property name. A property whose field key has no
	 * number in fieldsByKey throws IllegalArgumentException, which happens when it names a field
	 * absent from fields.
	 */
	private void importFieldPropertiesToDb(Connection connection, Map<String, BigDecimal> fieldsByKey) throws Exception {
		
		PreparedStatement psExistsFieldProp = null;
		PreparedStatement psInsertFieldProp = null;
		PreparedStatement psUpdatetFieldProp = null;
		
		ResultSet rs = null;
		
		try {
			
			psExistsFieldProp = connection.prepareStatement(DDSqlHelper.getExistsFieldProperty());
			psInsertFieldProp = connection.prepareStatement(DDSqlHelper.getInsertFieldProperty());
			psUpdatetFieldProp = connection.prepareStatement(DDSqlHelper.getUpdateFieldProperty());
			
			for (Collection<FieldPropertyMetadata> fieldProperties : propertiesByFieldsKey.values()) {
				for (FieldPropertyMetadata fPropMd : fieldProperties) {

					BigDecimal nuCampo = fieldsByKey.get(fPropMd.getFieldKey());
					
					if (nuCampo == null) {
						throw new IllegalArgumentException("Não é possível inserir as Propriedades para o campo '" + fPropMd.getFieldKey() + "'. O campo não existe!");
					}
					
					psExistsFieldProp.setBigDecimal(1, nuCampo);
					psExistsFieldProp.setString(2, fPropMd.getName());

					rs = psExistsFieldProp.executeQuery();
					
					if (rs.next()) {
						psUpdatetFieldProp.setString(1, fPropMd.getValue());
						psUpdatetFieldProp.setBigDecimal(2, nuCampo);
						psUpdatetFieldProp.setString(3, fPropMd.getName());
						psUpdatetFieldProp.executeUpdate();
					} else {
						psInsertFieldProp.setBigDecimal(1, nuCampo);
						psInsertFieldProp.setString(2, fPropMd.getName());
						psInsertFieldProp.setString(3, fPropMd.getValue());
						psInsertFieldProp.executeUpdate();
					}
				}
			}
		} finally {
			EnvironmentUtil.close(psExistsFieldProp, psInsertFieldProp, psUpdatetFieldProp);	
		}
	}
	
	/**
	 * Upserts each option by field number and option value, after saving its descriptions by
	 * table, field and value. The PT_BR description is also written into the option row, along
	 * with order and default.
	 */
	private void importFieldOptionsToDb(Connection connection, Map<String, BigDecimal> fieldsByKey) throws Exception {
		
		PreparedStatement psExistsFieldOpt = null;
		PreparedStatement psInsertFieldOpt = null;
		PreparedStatement psUpdatetFieldOpt = null;
		
		ResultSet rs = null;
		
		try {
			
			psExistsFieldOpt = connection.prepareStatement(DDSqlHelper.getExistsFieldOption());
			psInsertFieldOpt = connection.prepareStatement(DDSqlHelper.getInsertFieldOption());
			psUpdatetFieldOpt = connection.prepareStatement(DDSqlHelper.getUpdateFieldOption());
			
			for (Collection<FieldOptionsMetadata> fieldsOPtions : optionsByFieldsKey.values()) {
				for (FieldOptionsMetadata fOptMd : fieldsOPtions) {

					BigDecimal nuCampo = fieldsByKey.get(fOptMd.getFieldKey());
					
					if (nuCampo == null) {
						throw new IllegalArgumentException("Não é possível inserir as Opções para o campo '" + fOptMd.getFieldKey() + "'. O campo não existe!");
					}
					
					psExistsFieldOpt.setBigDecimal(1, nuCampo);
					psExistsFieldOpt.setString(2, fOptMd.getValue());

					rs = psExistsFieldOpt.executeQuery();

					Map<String, String> descriptions = fOptMd.getDescriptions();
					// Descriptions are saved before the row is written, whether the option turns
					// out to be new or existing.
					i18nQm.saveFieldOptionsDescriptions(fOptMd.getTable(), fOptMd.getField(), fOptMd.getValue(), descriptions);
					
					if (rs.next()) {
						psUpdatetFieldOpt.setString(1, descriptions.get("PT_BR"));
						psUpdatetFieldOpt.setBigDecimal(2, fOptMd.getOrder());
						psUpdatetFieldOpt.setString(3, fOptMd.getPadrao());
						psUpdatetFieldOpt.setBigDecimal(4, nuCampo);
						psUpdatetFieldOpt.setString(5, fOptMd.getValue());
						psUpdatetFieldOpt.executeUpdate();
					} else {
						psInsertFieldOpt.setBigDecimal(1, nuCampo);
						psInsertFieldOpt.setString(2, fOptMd.getValue());
						psInsertFieldOpt.setString(3, descriptions.get("PT_BR"));
						psInsertFieldOpt.setBigDecimal(4, fOptMd.getOrder());
						psInsertFieldOpt.setString(5, fOptMd.getPadrao());
						psInsertFieldOpt.execute();
					}
				}
			}
		} finally {
			EnvironmentUtil.close(psExistsFieldOpt, psInsertFieldOpt, psUpdatetFieldOpt);	
		}
	}
	
	/**
	 * For each table that declares a sequence field, finds that field's number by table and field
	 * name and stores it on the table row. It must run after importFieldsToDb so that newly
	 * inserted fields can be found. Example: table ORDERS with sequence field ID; the lookup
	 * returns ID's number, say 812, and the ORDERS row is updated with 812.
	 */
	private static void updateCamposNumeracao(Connection connection, Map<String, String> camposNumeracaoPorTabelas) throws Exception {
		PreparedStatement psGetNucampo = null;
		PreparedStatement psUpdFieldSequenceQuery = null;
		
		try {
			psGetNucampo = connection.prepareStatement(DDSqlHelper.getQueryNucampo());
			psUpdFieldSequenceQuery = connection.prepareStatement(DDSqlHelper.getUpdateSequenceField());
			
			for (Map.Entry<String, String> entry : camposNumeracaoPorTabelas.entrySet()) {

				psGetNucampo.setString(1, entry.getKey());
				psGetNucampo.setString(2, entry.getValue());

				ResultSet rs = psGetNucampo.executeQuery();

				BigDecimal nuCampo = null;

				if (rs.next()) {
					nuCampo = rs.getBigDecimal(1);
				}

				if (nuCampo == null) {
					StringBuilder err = new StringBuilder();
					// The message quotes the field and table names so the wrong sequence field can
					// be found in the table's XML.
					err.append("O campo cujo nome é \"").append(entry.getValue()).append(" foi escolhido como campo de sequência da tabela ");
					err.append("\"").append(entry.getKey()).append(" \" mas o campo não existe!");
					throw new IllegalStateException(err.toString());
				}

				psUpdFieldSequenceQuery.setBigDecimal(1, nuCampo);
				psUpdFieldSequenceQuery.setString(2, entry.getKey());
				psUpdFieldSequenceQuery.executeUpdate();
			}
		} finally {
			EnvironmentUtil.close(psGetNucampo, psUpdFieldSequenceQuery);	
		}
	}
	
	/**
	 * Returns field key to field number for every field in memory, new or existing. New fields get
	 * numbers from a counter read once through getNextNuCampo and raised by one per insert: with a
	 * start of 300, the first two new fields get 300 and 301.
	 */
	private Map<String, BigDecimal> importFieldsToDb(Connection connection) throws Exception {
		
		Map<String, BigDecimal> camposByKey = new TreeMap<String, BigDecimal>();
		
		PreparedStatement psGetNuCampo = null;
		PreparedStatement psInsertField = null;
		PreparedStatement psUpdField = null;
		
		try {
			BigDecimal nextNucampo = DDSqlHelper.getNextNuCampo(connection);

			psGetNuCampo = connection.prepareStatement(DDSqlHelper.getQueryNucampo());
			psInsertField = connection.prepareStatement(DDSqlHelper.getInsertField());
			psUpdField = connection.prepareStatement(DDSqlHelper.getUpdateField());
			
			for (FieldMetadata fieldMd : fields.values()) {

				// A field is matched by table and field name, the same query updateCamposNumeracao
				// uses.
				psGetNuCampo.setString(1, fieldMd.getTable());
				psGetNuCampo.setString(2, fieldMd.getName());

				ResultSet rs = psGetNuCampo.executeQuery();

				BigDecimal nuCampo = null;

				if (rs.next()) {
					nuCampo = rs.getBigDecimal(1);
				}

				EnvironmentUtil.close(rs);
				
				Map<String, String> descriptions = fieldMd.getDescriptions();
				// Field descriptions are saved by table and field name before the insert or
				// update.
				i18nQm.saveFieldDescriptions(fieldMd.getTable(), fieldMd.getName(), descriptions);
				
				if (nuCampo == null) {
					nuCampo = nextNucampo;
					nextNucampo = nextNucampo.add(BigDecimal.ONE);

					psInsertField.setBigDecimal(1, nuCampo);
					psInsertField.setString(2, fieldMd.getTable());
					psInsertField.setString(3, fieldMd.getName());
					psInsertField.setString(4, descriptions.get("PT_BR"));
					psInsertField.setString(5, fieldMd.getDataType());
					psInsertField.setString(6, fieldMd.getExpression());
					psInsertField.setString(7, fieldMd.getPresentationType());
					psInsertField.setString(8, fieldMd.isCalculated() ? "S" : "N");
					psInsertField.setString(9, fieldMd.isAllowSearch() ? "S" : "N");
					psInsertField.setString(10, fieldMd.isAllowDefault() ? "S" : "N");
					psInsertField.setString(11, fieldMd.isVisibleOnSearch() ? "S" : "N");
					psInsertField.setString(12, fieldMd.isPresentation() ? "S" : "N");
					psInsertField.setBigDecimal(13, fieldMd.getSize());
					psInsertField.setBigDecimal(14, fieldMd.getOrder());
					psInsertField.executeUpdate();
				} else {
					psUpdField.setString(1, descriptions.get("PT_BR"));
					psUpdField.setString(2, fieldMd.getDataType());
					psUpdField.setString(3, fieldMd.getExpression());
					psUpdField.setString(4, fieldMd.getPresentationType());
					psUpdField.setString(5, fieldMd.isCalculated() ? "S" : "N");
					psUpdField.setString(6, fieldMd.isAllowSearch() ? "S" : "N");
					psUpdField.setString(7, fieldMd.isAllowDefault() ? "S" : "N");
					psUpdField.setString(8, fieldMd.isVisibleOnSearch() ? "S" : "N");
					psUpdField.setString(9, fieldMd.isPresentation() ? "S" : "N");
					psUpdField.setBigDecimal(10, fieldMd.getSize());
					psUpdField.setBigDecimal(11, fieldMd.getOrder());
					psUpdField.setBigDecimal(12, nuCampo);
					psUpdField.executeUpdate();
				}

				camposByKey.put(fieldMd.getKey(), nuCampo);
			}
		} finally {
			EnvironmentUtil.close(psGetNuCampo, psInsertField, psUpdField);	
		}
		
		return camposByKey;
	}
	
	/**
	 * Tables are matched by name, so no number is handed out here. Only tables with a sequence
	 * field name go into the returned map, so updateCamposNumeracao leaves the others unchanged.
	 */
	private Map<String, String> importTablesToDb(Connection connection) throws Exception {
		
		Map<String, String> camposNumeracaoPorTabelas = new TreeMap<String, String>();
		
		PreparedStatement psTabExists = null;
		PreparedStatement psUpdTable = null;
		PreparedStatement psInsertTable = null;
		ResultSet rs = null;
		
		try {
			
			psTabExists = connection.prepareStatement(DDSqlHelper.getQueryTableExists());
			psInsertTable = connection.prepareStatement(DDSqlHelper.getInsertTableSql());
			psUpdTable = connection.prepareStatement(DDSqlHelper.getUpdateTableSql());
			
			for (TableMetadata tableMd : tables.values()) {
				psTabExists.setString(1, tableMd.getName());

				rs = psTabExists.executeQuery();

				boolean existsTables = rs.next();

				EnvironmentUtil.close(rs);
				
				Map<String, String> descriptions = tableMd.getDescriptions();
				// Descriptions are saved before the upsert, and the PT_BR entry is also written
				// into the table row.
				i18nQm.saveTableDescriptions(tableMd.getName(), descriptions);
				if (existsTables) {
					psUpdTable.setString(1, descriptions.get("PT_BR"));
					psUpdTable.setString(2, tableMd.getSequenceType());
					psUpdTable.setString(3, tableMd.getName());
					psUpdTable.executeUpdate();
				} else {
					psInsertTable.setString(1, tableMd.getName());
					psInsertTable.setString(2, descriptions.get("PT_BR"));
					psInsertTable.setString(3, tableMd.getSequenceType());
					psInsertTable.executeUpdate();
				}

				if (tableMd.getSequenceFieldName() != null) {
					camposNumeracaoPorTabelas.put(tableMd.getName(), tableMd.getSequenceFieldName());
				}
			}
		} finally{
			EnvironmentUtil.close(psTabExists,psUpdTable,psInsertTable);
		}
		return camposNumeracaoPorTabelas;
	}
	
	@SuppressWarnings("unchecked")
	public static Map<String, String> parseI18nDescription(Element descriptionsParentElem) {
		Map<String, String> map = new TreeMap<String, String>();

		Element descriptionsElem = descriptionsParentElem.getChild("descriptions");

		if (descriptionsElem != null) {
			List<Element> childrens = descriptionsElem.getChildren();
			for (Element locale : childrens) {
				map.put(locale.getName(), locale.getText());
			}
			return map;
		}
		
		return map;
	}
	
	
	/**
	 * Loads a fixed project folder and imports it through a connection built from fixed settings,
	 * then closes the connection in finally whether the import succeeded or not.
	 */
	public static void main(String[] args) throws Exception {
		
		DataSource ds = new DataSource();
		ds.setHost("203.0.113.10");
		ds.setSidInstance("java");
		ds.setUser("DD329");
		ds.setPass("<password>");
		
		Connection connection = null;
		
		try {
			connection = ds.getConnection();

			DataDictionary dd = new DataDictionary();

			System.out.println("Imporando arquivos...");

			dd.loadFromProject(new File("/home/user/workspace/DataDictionary-3.29/")); 

			System.out.println("Tocando a bagaça");
	
			dd.importToDataBase(connection);
			
		} finally {
			EnvironmentUtil.close(connection);
		}
	}
	
	/**
	 * Affects only importItemI18n. Passing null goes back to importing every locale.
	 */
	public void setLocaleFilter(DDLocale localeFilter) {
		this.localeFilter = localeFilter;
	}

	/**
	 * Pairs a file's absolute path with the validator's exception text. toString formats both into
	 * the line that loadFromProject sends to the message handler.
	 */
	private class SchemaError {
		
		private String xmlFile;
		private String errorMessage;
		
		public SchemaError(String xmlFile, String errorMessage) {
			this.xmlFile = xmlFile;
			this.errorMessage = errorMessage;
		}
		
		@Override
		public String toString() {
			return String.format("Erro ao validar schema do arquivo [%s]. Mensagem: [%s]", xmlFile,errorMessage);
		}
	}
}
