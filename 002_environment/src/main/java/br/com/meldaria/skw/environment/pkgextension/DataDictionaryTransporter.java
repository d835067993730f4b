/*
 * Moves a data-dictionary package between three forms: an XML document, the in-memory maps and
 * sets held here, and database rows reached through QueryManager. loadFromFile, loadFromStream or
 * loadFromDatabase fill the collections, buildDocument turns them into a "metadata" XML tree, and
 * saveToDataBase writes them into the database in one transaction. All of these methods share the
 * same collections, so each load adds to what is already held instead of replacing it, and an item
 * whose key is already present overwrites the earlier one. nuControleMap is only filled by
 * saveToDataBase and stays null until that runs.
 */
package br.com.meldaria.skw.environment.pkgextension;

import br.com.meldaria.skw.environment.DBType;
import br.com.meldaria.skw.environment.DataSource;
import br.com.meldaria.skw.environment.pkgextension.metadata.AcessItemMetadata;
import br.com.meldaria.skw.environment.pkgextension.metadata.ControlMetada;
import br.com.meldaria.skw.environment.pkgextension.metadata.ControlRelationshipMetadata;
import br.com.meldaria.skw.environment.pkgextension.metadata.FieldMetadata;
import br.com.meldaria.skw.environment.pkgextension.metadata.FieldOptionsMetadata;
import br.com.meldaria.skw.environment.pkgextension.metadata.FieldPropertyMetadata;
import br.com.meldaria.skw.environment.pkgextension.metadata.InstanceMetadata;
import br.com.meldaria.skw.environment.pkgextension.metadata.ObsoleteDDController;
import br.com.meldaria.skw.environment.pkgextension.metadata.QueryManager;
import br.com.meldaria.skw.environment.pkgextension.metadata.RelationShipMetadata;
import br.com.meldaria.skw.environment.utils.EnvironmentUtil;

import java.io.File;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class DataDictionaryTransporter {

    /**
     * Fields keyed by FieldMetadata.getKey(). LinkedHashMap keeps first-insertion order, so a
     * later entry with the same key replaces the value but keeps the earlier position. That order
     * drives both the XML output and the save sequence.
     */
    private Map<String, FieldMetadata> fields = new LinkedHashMap<>();

    /**
     * Tables keyed by name; saveToDataBase writes these before any field.
     */
    private Map<String, TableMetadata> tables = new LinkedHashMap<>();

    /**
     * Field properties keyed by getKey(); each points at its field through getFieldKey(), which is
     * resolved to a NUCAMPO at save time.
     */
    private Map<String, FieldPropertyMetadata> fieldProperties = new LinkedHashMap<>();

    /**
     * Field options keyed by getKey(); they are tied to fields the same way as fieldProperties.
     */
    private Map<String, FieldOptionsMetadata> fieldOptions = new LinkedHashMap<>();

    /**
     * Instances keyed by name; that same name is how parent instances and relationship ends are
     * looked up.
     */
    private Map<String, InstanceMetadata> instances = new LinkedHashMap<>();

    /**
     * Instance relationships keyed by getKey(); each names its origin and destination instance by
     * name.
     */
    private Map<String, RelationShipMetadata> relationship = new LinkedHashMap<>();

    /**
     * Controls keyed by name; control relationships resolve these names to NUCONTROLE numbers.
     */
    private Map<String, ControlMetada> controls = new LinkedHashMap<>();

    /**
     * Access items in a HashSet, so iteration order in XML output and saving follows hash order,
     * not load order. Duplicates collapse only as AcessItemMetadata's equals and hashCode decide.
     */
    private Collection<AcessItemMetadata> acessItens = new HashSet<>();

    /**
     * Control relationships in a HashSet, with the same ordering and duplicate behaviour as
     * acessItens.
     */
    private Collection<ControlRelationshipMetadata> ctrlRelationships = new HashSet<>();

    /**
     * Control name to NUCONTROLE, built by saveToDataBase; null until a save has run.
     */
    private Map<String, BigDecimal> nuControleMap;


    /**
     * Loads metadata from a fixed XML file, marks existing entries obsolete through
     * ObsoleteDDController, then saves the loaded package. The connection is opened only after the
     * file has parsed, and the finally block closes it even when the save fails.
     */
    public static void main(String args[]) throws Exception {
        DataDictionaryTransporter ddt = new DataDictionaryTransporter();
        DataSource ds = new DataSource();
        ds.setHost("dbserver.example");
        ds.setDbType(DBType.ORACLE);
        ds.setSidInstance("java");
        ds.setUser("TESTEJAVA");
        ds.setPass("<password>");
        Connection conn = null;
        try {
            ddt.loadFromFile(new File("/data/metadata.xml"));
            conn = ds.getConnection();
            ObsoleteDDController.markAllAsObsolete(conn);
            ddt.saveToDataBase(conn);
        } finally {
            EnvironmentUtil.close(conn);
        }

    }

    /**
     * Builds a document rooted at "metadata" with one child section per non-empty collection, each
     * filled from the items' own buildElement(). An empty collection produces no section at all.
     * The section names match those load() reads, and load() skips absent sections.
     */
    public Document buildDocument() throws Exception {
        Element metadataElem = new Element("metadata");
        Document doc = new Document(metadataElem);
        if (!tables.isEmpty()) {
            Element tablesElem = new Element("tables");
            for (TableMetadata t : tables.values()) {
                tablesElem.addContent(t.buildElement());
            }
            metadataElem.addContent(tablesElem);
        }
        if (!fields.isEmpty()) {
            Element fieldsElem = new Element("fields");
            for (FieldMetadata f : fields.values()) {
                fieldsElem.addContent(f.buildElement());
            }
            metadataElem.addContent(fieldsElem);
        }
        if (!fieldProperties.isEmpty()) {
            Element fieldPropertiesElem = new Element("fieldProperties");
            for (FieldPropertyMetadata p : fieldProperties.values()) {
                fieldPropertiesElem.addContent(p.buildElement());
            }
            metadataElem.addContent(fieldPropertiesElem);
        }
        if (!fieldOptions.isEmpty()) {
            Element fieldPropertiesElem = new Element("fieldOptions");
            for (FieldOptionsMetadata o : fieldOptions.values()) {
                fieldPropertiesElem.addContent(o.buildElement());
            }
            metadataElem.addContent(fieldPropertiesElem);
        }
        if (!instances.isEmpty()) {
            Element instancesElem = new Element("instances");
            for (InstanceMetadata i : instances.values()) {
                instancesElem.addContent(i.buildElement());
            }
            metadataElem.addContent(instancesElem);
        }
        if (!relationship.isEmpty()) {
            Element relationshipElem = new Element("relationShip");
            for (RelationShipMetadata r : relationship.values()) {
                relationshipElem.addContent(r.buildElement());
            }
            metadataElem.addContent(relationshipElem);
        }
        if (!controls.isEmpty()) {
            Element ctrlsElem = new Element("controls");
            for (ControlMetada ctrl : controls.values()) {
                ctrlsElem.addContent(ctrl.buildElement());
            }
            metadataElem.addContent(ctrlsElem);
        }
        // Access items and control relations come from HashSets, so their child order follows hash
        // order rather than load order.
        if (!acessItens.isEmpty()) {
            Element acessItemElem = new Element("acessItens");
            for (AcessItemMetadata acessItem : acessItens) {
                acessItemElem.addContent(acessItem.buildElement());
            }
            metadataElem.addContent(acessItemElem);
        }
        if (!ctrlRelationships.isEmpty()) {
            Element ctrlsRelationsElem = new Element("controlRelations");
            for (ControlRelationshipMetadata ctrlRel : ctrlRelationships) {
                ctrlsRelationsElem.addContent(ctrlRel.buildElement());
            }
            metadataElem.addContent(ctrlsRelationsElem);
        }
        return doc;
    }

    /**
     * Writes every held collection to the database as one transaction. Each item is updated if it
     * already exists; otherwise it is inserted, with a new number where one is needed. The steps
     * run in dependency order (tables, fields, field options and properties, instances and their
     * parents, instance relationships, controls, control relationships, access items), so each
     * later step can find the numbers assigned earlier. Any exception rolls back all writes and is
     * rethrown, and prepared statements are closed in finally.
     */
    public void saveToDataBase(Connection conn) throws Exception {
        // Table name to sequence field name. It is collected while tables are saved and applied
        // only after all fields are written.
        Map<String, String> numeracaoTabela = new HashMap<>();
        // Field key to NUCAMPO for every field in this package, whether existing or new. The
        // option and property steps look here before they query the database.
        HashMap<String, BigDecimal> camposMap = new HashMap<>();
        // Instance name to NUINSTANCIA. It also caches parents and relationship ends that are
        // found only in the database.
        HashMap<String, BigDecimal> instanciasMap = new HashMap<>();
        QueryManager qm = null;
        try {
            // Turning off auto-commit makes the whole save a single transaction, so the rollback
            // in the catch block can undo every step.
            conn.setAutoCommit(false);
            qm = new QueryManager(conn);
            // The names of existing extension tables decide between update and insert for each
            // table.
            Set<String> existsTables = qm.getExtensionsTables();
            for (TableMetadata tm : tables.values()) {
                if (existsTables.contains(tm.getName())) {
                    qm.updateTableMetadata(tm);
                } else {
                    qm.insertTable(tm);
                }
                // Only tables that declare a sequence field are remembered for setFieldSequence.
                if (tm.getSequenceFieldName() != null) {
                    numeracaoTabela.put(tm.getName(), tm.getSequenceFieldName());
                }
            }

            // New field numbers continue from the largest NUCAMPO below 9999990000; numbers at or
            // above that bound are ignored. For example, if that maximum is 4200, the first new
            // field gets 4201 and the next gets 4202.
            BigDecimal currNucampo = new BigDecimal(qm.pdes("SELECT MAX(NUCAMPO) FROM TDDCAM WHERE NUCAMPO < 9999990000 "));
            for (FieldMetadata fMd : this.fields.values()) {
                // A field already in the database keeps its number and is updated. The counter is
                // incremented only for new fields, so no number is skipped.
                BigDecimal nuCampo = qm.getNucampo(fMd.getTable(), fMd.getName());
                if (nuCampo != null) {
                    camposMap.put(fMd.getKey(), nuCampo);
                    qm.updateFieldMetadata(nuCampo, fMd);
                    continue;
                }
                currNucampo = currNucampo.add(BigDecimal.ONE);
                camposMap.put(fMd.getKey(), currNucampo);
                qm.insertField(currNucampo, fMd);
            }
            // Every field of the package, new or updated, gets an APP_PROFILE property with a
            // fixed value unless it already has one. An existing value is left unchanged here.
            for (BigDecimal nuCampo : camposMap.values()) {
                if (!qm.existsFieldProperty(nuCampo, "APP_PROFILE")) {
                    qm.insertFieldProperty(nuCampo, "APP_PROFILE", "P:(S4W8LB)");
                }
            }
            // Sequences are set only after all fields exist, so this also covers tables whose
            // sequence field was inserted in this same run.
            for (Map.Entry<String, String> tabela : numeracaoTabela.entrySet()) {
                qm.setFieldSequence(tabela.getKey(), tabela.getValue());
            }
            for (FieldOptionsMetadata fOptMd : fieldOptions.values()) {
                // Options may target a field outside this package if that field is already in the
                // database. Otherwise the IllegalArgumentException rolls back everything written
                // so far.
                BigDecimal nuCampo = camposMap.get(fOptMd.getFieldKey());
                if (nuCampo == null) {
                    nuCampo = qm.getNucampo(fOptMd.getTable(), fOptMd.getField());
                    if (nuCampo == null) {
                        throw new IllegalArgumentException("Não é possível inserir as Opções para o campo '" + fOptMd.getFieldKey() + "'. O campo não existe!");
                    }
                }
                // The option value identifies the option within its field: a match is updated, and
                // otherwise the value and label are inserted.
                if (qm.existsFieldOpc(nuCampo, fOptMd.getValue())) {
                    qm.updateFieldOption(nuCampo, fOptMd);
                } else {
                    qm.insertFieldOption(nuCampo, fOptMd.getValue(), fOptMd.getLabel());
                }
            }
            for (FieldPropertyMetadata fPropMd : this.fieldProperties.values()) {
                // Properties resolve their field exactly as options do, and a property is
                // identified by field number plus property name.
                BigDecimal nuCampo = camposMap.get(fPropMd.getFieldKey());
                if (nuCampo == null) {
                    nuCampo = qm.getNucampo(fPropMd.getTable(), fPropMd.getField());
                    if (nuCampo == null) {
                        throw new IllegalArgumentException("Não é possível instalar as Propriedades para o campo '" + fPropMd.getFieldKey() + "'. O campo não existe!");
                    }
                }
                if (qm.existsFieldProperty(nuCampo, fPropMd.getName())) {
                    qm.updateFieldProperty(nuCampo, fPropMd);
                } else {
                    qm.insertFieldProperty(nuCampo, fPropMd.getName(), fPropMd.getValue());
                }
            }

            // Instance numbers are allocated the same way as field numbers, counting on from the
            // largest NUINSTANCIA below 9999990000.
            BigDecimal currNuInstancia = new BigDecimal(qm.pdes("SELECT MAX(NUINSTANCIA) FROM TDDINS WHERE NUINSTANCIA < 9999990000 "));
            // New instances that name a parent, keyed by their new number. The parent link is set
            // in a second pass, so a parent listed later in the package has already been inserted
            // and numbered. Existing instances are never added here.
            HashMap<BigDecimal, InstanceMetadata> instWithParent = new HashMap<>();
            for (InstanceMetadata iMd : this.instances.values()) {
                BigDecimal nuInstancia = qm.getNuinstancia(iMd.getName());
                if (nuInstancia != null) {
                    instanciasMap.put(iMd.getName(), nuInstancia);
                    qm.updateInstanceMetadata(nuInstancia, iMd);
                    continue;
                }
                currNuInstancia = currNuInstancia.add(BigDecimal.ONE);
                instanciasMap.put(iMd.getName(), currNuInstancia);
                if (iMd.getParentInstance() != null) {
                    instWithParent.put(currNuInstancia, iMd);
                }
                qm.insertInstance(currNuInstancia, iMd);
            }
            // The parent is looked up in instanciasMap first, then in the database, and a parent
            // found in the database is cached. A parent found nowhere throws
            // IllegalStateException, which rolls back the save.
            for (BigDecimal nuInstancia : instWithParent.keySet()) {
                InstanceMetadata iMd = instWithParent.get(nuInstancia);
                BigDecimal nuInstanciaPai = null;
                if (!instanciasMap.containsKey(iMd.getParentInstance())) {
                    nuInstanciaPai = qm.getNuinstancia(iMd.getParentInstance());
                    if (nuInstanciaPai == null) {
                        StringBuilder err = new StringBuilder();
                        err.append("Erro ao inserir a instância '");
                        err.append(iMd.getName());
                        err.append("'.");
                        err.append("Instancia Pai (");
                        err.append(iMd.getParentInstance());
                        err.append(") não foi localizada!");
                        throw new IllegalStateException(err.toString());
                    }
                    instanciasMap.put(iMd.getParentInstance(), nuInstanciaPai);
                } else {
                    nuInstanciaPai = instanciasMap.get(iMd.getParentInstance());
                }
                qm.updateParentInstance(nuInstancia, nuInstanciaPai);
            }
            for (RelationShipMetadata rMd : this.relationship.values()) {
                // Both ends are resolved by instance name, first from the package and then from
                // the database, and each number found is cached. A missing end throws.
                BigDecimal nuInstOrig = instanciasMap.get(rMd.getFromEntity());
                if (nuInstOrig == null) {
                    nuInstOrig = qm.getNuinstancia(rMd.getFromEntity());
                    if (nuInstOrig == null) {
                        StringBuilder err = new StringBuilder();
                        err.append("Erro ao inserir a relancionamento ");
                        err.append(rMd.getFromEntity());
                        err.append("->");
                        err.append(rMd.getToEntity());
                        err.append(". 'Instância de Origem' não existe!");
                        throw new IllegalStateException(err.toString());
                    }
                    instanciasMap.put(rMd.getFromEntity(), nuInstOrig);
                }
                BigDecimal nuInstDest = instanciasMap.get(rMd.getToEntity());
                if (nuInstDest == null) {
                    nuInstDest = qm.getNuinstancia(rMd.getToEntity());
                    if (nuInstDest == null) {
                        StringBuilder err = new StringBuilder();
                        err.append("Erro ao inserir a relancionamento ");
                        err.append(rMd.getFromEntity());
                        err.append("->");
                        err.append(rMd.getToEntity());
                        err.append(". 'Instância de Destino' não existe!");
                        throw new IllegalStateException(err.toString());
                    }
                    instanciasMap.put(rMd.getToEntity(), nuInstDest);
                }
                // An existing relationship between the two instances is updated and its field
                // mappings are left as they are. Only a new relationship gets its field pairs
                // inserted, one row per map entry.
                if (qm.existsInstRelationship(nuInstOrig, nuInstDest)) {
                    qm.updateInstanceRelationship(nuInstOrig, nuInstDest, rMd);
                    continue;
                }
                qm.insertInstRelationship(nuInstOrig, nuInstDest, rMd);
                for (Map.Entry<String, String> relFields : rMd.getFields().entrySet()) {
                    qm.insertRelationshipFields(nuInstOrig, relFields.getKey(), nuInstDest, relFields.getValue());
                }
            }

            // Control numbers use the same scheme: the largest NUCONTROLE below 9999990000, plus
            // one for each new control.
            BigDecimal currNucontrole = new BigDecimal(qm.pdes("SELECT MAX(NUCONTROLE) FROM TRDCON WHERE NUCONTROLE < 9999990000 "));
            // The map is replaced on every save, so it reflects only the latest call.
            this.nuControleMap = new HashMap<>();
            for (ControlMetada ctrl : this.controls.values()) {
                BigDecimal nuControle = qm.getNuControleControl(ctrl.getName());
                if (nuControle == null) {
                    currNucontrole = currNucontrole.add(BigDecimal.ONE);
                    nuControle = currNucontrole;
                    qm.insertControl(currNucontrole, ctrl);
                } else {
                    qm.updateControlMetadata(nuControle, ctrl);
                }
                // Recorded for both new and existing controls, so control relationships and
                // getNuControleMap callers can resolve names.
                this.nuControleMap.put(ctrl.getName(), nuControle);
                // The URL and each property are upserted separately from the control row itself.
                if (qm.existsControlUrl(nuControle)) {
                    qm.updateControlUrl(nuControle, ctrl.getUrl());
                } else {
                    qm.insertCtrlUrl(nuControle, ctrl.getUrl());
                }
                for (Map.Entry<String, String> prop : ctrl.getProperties().entrySet()) {
                    if (qm.existsControlProperty(nuControle, prop.getKey())) {
                        qm.updateControlProperty(nuControle, prop.getKey(), prop.getValue());
                        continue;
                    }
                    qm.insertControlProperty(nuControle, prop.getKey(), prop.getValue());
                }

            }
            // Controls are saved first, so both ends of a relationship can usually be resolved
            // from nuControleMap. Names not in the package fall back to the database and are
            // cached, and an unknown parent or child throws.
            for (ControlRelationshipMetadata ctrlRel : this.ctrlRelationships) {
                BigDecimal nuControleOrig = this.nuControleMap.get(ctrlRel.getFromCtrl());
                if (nuControleOrig == null) {
                    nuControleOrig = qm.getNuControleControl(ctrlRel.getFromCtrl());
                    if (nuControleOrig == null) {
                        StringBuilder err = new StringBuilder();
                        err.append("Erro ao inserir a relancionamento entre controles ");
                        err.append(ctrlRel.getFromCtrl());
                        err.append("->");
                        err.append(ctrlRel.getToCtrl());
                        err.append(". 'Controle Pai' não existe!");
                        throw new IllegalStateException(err.toString());
                    }
                    this.nuControleMap.put(ctrlRel.getFromCtrl(), nuControleOrig);
                }
                BigDecimal nuControleDest = this.nuControleMap.get(ctrlRel.getToCtrl());
                if (nuControleDest == null) {
                    nuControleDest = qm.getNuControleControl(ctrlRel.getToCtrl());
                    if (nuControleDest == null) {
                        StringBuilder err = new StringBuilder();
                        err.append("Erro ao inserir a relancionamento entre controles ");
                        err.append(ctrlRel.getFromCtrl());
                        err.append("->");
                        err.append(ctrlRel.getToCtrl());
                        err.append(". 'Controle Filho' não existe!");
                        throw new IllegalStateException(err.toString());
                    }
                    this.nuControleMap.put(ctrlRel.getToCtrl(), nuControleDest);
                }
                // The pair of control numbers is the identity; an existing pair is updated using
                // only those two numbers.
                if (qm.existsCtrlRelationship(nuControleOrig, nuControleDest)) {
                    qm.updateCtrlRelationship(nuControleOrig, nuControleDest);
                } else {
                    qm.insertCtrlRelationship(nuControleOrig, nuControleDest);
                }
            }
            // Access items are matched on access id plus acronym.
            for (AcessItemMetadata iac : this.acessItens) {
                if (qm.existsAcessItem(iac.getAcessId(), iac.getAcronym())) {
                    qm.updateAcessItem(iac);
                } else {
                    qm.insertAcessItem(iac);
                }
            }
            // The commit happens only after every step has succeeded.
            conn.commit();
        } catch (Exception e) {
            // A failure inside rollback is swallowed, so the caller receives the original
            // exception rather than the rollback one.
            try {
                conn.rollback();
            } catch (Exception exception) {
            }
            throw e;
        } finally {
            // Runs on success and failure alike, after the commit or the rollback.
            if (qm != null)
                qm.closePreparedStatements();
        }
    }


    /**
     * Parses the file with JDOM's SAXBuilder and adds its contents to the held collections through
     * load().
     */
    public void loadFromFile(File file) throws Exception {
        SAXBuilder sax = new SAXBuilder();
        // external entities and DTDs are not resolved
        sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
        sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        sax.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        Document doc = sax.build(file);
        load(doc);
    }

    /**
     * Same as loadFromFile, but parses from an InputStream.
     */
    public void loadFromStream(InputStream in) throws Exception {
        SAXBuilder sax = new SAXBuilder();
        // external entities and DTDs are not resolved
        sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
        sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        sax.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        Document doc = sax.build(in);
        load(doc);
    }

    /**
     * Reads each known section under the root by its fixed name, the same names buildDocument
     * writes, and skips any section that is missing. Every child of a section is treated as one
     * item, whatever its element name. Items go into map collections under their key (replacing an
     * earlier item with the same key) or are added to the sets.
     */
    private void load(Document doc) throws Exception {
        Element metadata = doc.getRootElement();
        Element tablesElem = metadata.getChild("tables");
        if (tablesElem != null) {
            List<Element> tablesElemList = tablesElem.getChildren();
            for (Element tableElem : tablesElemList) {
                TableMetadata t = new TableMetadata();
                t.load(tableElem);
                this.tables.put(t.getName(), t);
            }
        }
        Element fieldsElem = metadata.getChild("fields");
        if (fieldsElem != null) {
            List<Element> fieldsElemList = fieldsElem.getChildren();
            for (Element fieldElem : fieldsElemList) {
                FieldMetadata f = new FieldMetadata();
                f.load(fieldElem);
                this.fields.put(f.getKey(), f);
            }
        }
        Element fieldPropElem = metadata.getChild("fieldProperties");
        if (fieldPropElem != null) {
            List<Element> fieldsPropElemList = fieldPropElem.getChildren();
            for (Element propElem : fieldsPropElemList) {
                FieldPropertyMetadata p = new FieldPropertyMetadata();
                p.load(propElem);
                this.fieldProperties.put(p.getKey(), p);
            }
        }
        Element fieldOptElem = metadata.getChild("fieldOptions");
        if (fieldOptElem != null) {
            List<Element> fieldOptElemList = fieldOptElem.getChildren();
            for (Element optElem : fieldOptElemList) {
                FieldOptionsMetadata o = new FieldOptionsMetadata();
                o.load(optElem);
                this.fieldOptions.put(o.getKey(), o);
            }
        }
        Element instancesElem = metadata.getChild("instances");
        if (instancesElem != null) {
            List<Element> instElemList = instancesElem.getChildren();
            for (Element instElem : instElemList) {
                InstanceMetadata i = new InstanceMetadata();
                i.load(instElem);
                this.instances.put(i.getName(), i);
            }
        }
        // The section name uses the same "relationShip" spelling that buildDocument writes.
        Element relationShipElem = metadata.getChild("relationShip");
        if (relationShipElem != null) {
            List<Element> items = relationShipElem.getChildren();
            for (Element relationElem : items) {
                RelationShipMetadata r = new RelationShipMetadata();
                r.load(relationElem);
                this.relationship.put(r.getKey(), r);
            }
        }
        Element controlElem = metadata.getChild("controls");
        if (controlElem != null) {
            List<Element> items = controlElem.getChildren();
            for (Element relationElem : items) {
                ControlMetada c = new ControlMetada();
                c.load(relationElem);
                this.controls.put(c.getName(), c);
            }
        }
        Element ctrlRelationshipElem = metadata.getChild("controlRelations");
        if (ctrlRelationshipElem != null) {
            List<Element> items = ctrlRelationshipElem.getChildren();
            for (Element relationElem : items) {
                ControlRelationshipMetadata ctrlRel = new ControlRelationshipMetadata();
                ctrlRel.load(relationElem);
                this.ctrlRelationships.add(ctrlRel);
            }
        }
        Element acessItensElem = metadata.getChild("acessItens");
        if (acessItensElem != null) {
            List<Element> acessItenElemList = acessItensElem.getChildren();
            for (Element acessItemElem : acessItenElemList) {
                AcessItemMetadata acessItem = new AcessItemMetadata();
                acessItem.load(acessItemElem);
                this.acessItens.add(acessItem);
            }
        }
    }

    /**
     * Fills the collections from the rows QueryManager returns for the given numOs, one collection
     * per query, in the same way as load(). Like the XML loaders, it adds to what is already held.
     * Relationships, controls and access items also receive the QueryManager so they can run
     * further queries while loading.
     */
    public void loadFromDatabase(Connection conn, BigDecimal numOs) throws Exception {
        QueryManager qm = null;
        try {
            qm = new QueryManager(conn);
            ResultSet rsTable = qm.getTables(numOs);
            while (rsTable.next()) {
                TableMetadata t = new TableMetadata();
                t.load(rsTable);
                tables.put(t.getName(), t);
            }
            rsTable.close();
            ResultSet rsField = qm.getFields(numOs);
            while (rsField.next()) {
                FieldMetadata f = new FieldMetadata();
                f.load(rsField);
                this.fields.put(f.getKey(), f);
            }
            rsField.close();
            ResultSet rsFieldProperties = qm.getFieldProperties(numOs);
            while (rsFieldProperties.next()) {
                FieldPropertyMetadata p = new FieldPropertyMetadata();
                p.load(rsFieldProperties);
                this.fieldProperties.put(p.getKey(), p);
            }
            rsFieldProperties.close();
            ResultSet rsFieldOptions = qm.getFieldOptions(numOs);
            while (rsFieldOptions.next()) {
                FieldOptionsMetadata o = new FieldOptionsMetadata();
                o.load(rsFieldOptions);
                this.fieldOptions.put(o.getKey(), o);
            }
            rsFieldOptions.close();
            ResultSet rsInstances = qm.getInstances(numOs);
            while (rsInstances.next()) {
                InstanceMetadata i = new InstanceMetadata();
                i.load(rsInstances);
                this.instances.put(i.getName(), i);
            }
            rsInstances.close();
            ResultSet rsRelationship = qm.getInstRelationship(numOs);
            while (rsRelationship.next()) {
                RelationShipMetadata r = new RelationShipMetadata();
                r.load(qm, rsRelationship);
                this.relationship.put(r.getKey(), r);
            }
            rsRelationship.close();
            ResultSet rsControls = qm.getControls(numOs);
            while (rsControls.next()) {
                ControlMetada ctrl = new ControlMetada();
                ctrl.load(rsControls, qm);
                this.controls.put(ctrl.getName(), ctrl);
            }
            rsControls.close();
            ResultSet rsAcessItem = qm.getAcessItem(numOs);
            while (rsAcessItem.next()) {
                AcessItemMetadata acessItem = new AcessItemMetadata();
                acessItem.load(rsAcessItem, qm);
                this.acessItens.add(acessItem);
            }
            rsAcessItem.close();
            ResultSet rsCtrlRel = qm.getCtrlsRelationship(numOs);
            while (rsCtrlRel.next()) {
                ControlRelationshipMetadata ctrlRel = new ControlRelationshipMetadata();
                ctrlRel.load(rsCtrlRel);
                this.ctrlRelationships.add(ctrlRel);
            }
        } finally {
            if (qm != null)
                qm.closePreparedStatements();
        }
    }

    /**
     * Returns the name-to-NUCONTROLE map from the last saveToDataBase, including
     * control-relationship ends resolved from the database. Returns null if no save has run on
     * this instance.
     */
    public Map<String, BigDecimal> getNuControleMap() {
        return nuControleMap;
    }
}
