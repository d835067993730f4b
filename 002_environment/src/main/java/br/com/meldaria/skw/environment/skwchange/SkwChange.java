/*
 * Keeps one branch-based change record, identified by its NUMOS, and moves it to and from a remote
 * service through SankhyawServiceInvoker. A SkwChange wraps a SkwBranch that supplies the number,
 * branch name and base version. It is created from a number and version, from a branch name
 * through SkwBranch.parse, or rebuilt from a stored record by fromMeldariaW. save, delete and the
 * lookups each build a JDOM requestBody holding one entity element and send it with call in the
 * mge module as crud.save, crud.remove or crud.find. save and fromMeldariaW turn failed responses
 * into IllegalStateException, while delete returns the response unchecked.
 */
package br.com.meldaria.skw.environment.skwchange;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.List;

import org.jdom.Element;

public class SkwChange {
    public final static String ENTITY_NAME = "DEVSKWCHANGE";

    /**
     * Every NUMOS, branch-name and base-version read delegates to branch, so those reads throw
     * NullPointerException when branch is null.
     */
    private SkwBranch branch;
    private Timestamp dhCriacao;
    private Long revisaoCriacao;
    private Long revisaoUltimoCommitTrunk;
    private String autor;
    /**
     * Holds the raw flag text. Only the exact value "S" makes isFinalizada true, so null and "N"
     * both read as not finished.
     */
    private String finalizada;

    /**
     * Used by fromBranchName and fromMeldariaW. fromMeldariaW overwrites the "N" default with
     * whatever the record holds, which may be null.
     */
    private SkwChange() {
        this.finalizada = "N";
    }

    /**
     * Stamps dhCriacao with the current time. Both revision fields stay null, so save throws until
     * they are set.
     */
    public SkwChange(BigDecimal numOs, String versaoBase, String autor) {
        this.branch = new SkwBranch(numOs, versaoBase);
        this.autor = autor;
        this.dhCriacao = new Timestamp(System.currentTimeMillis());
    }

    /**
     * branch is null when SkwBranch.parse finds no match. dhCriacao and both revisions stay unset,
     * so the instance cannot be saved until they are filled.
     */
    public static SkwChange fromBranchName(String branchName, String autor) {
        if (branchName == null) {
            return null;
        }
        SkwChange skwChange = new SkwChange();
        skwChange.branch = SkwBranch.parse(branchName);
        skwChange.autor = autor;
        return skwChange;
    }

    public BigDecimal getNumOs() {
        return branch.getNumOs();
    }

    public String getBranchName() {
        return branch.getNome();
    }

    public Timestamp getDhCriacao() {
        return dhCriacao;
    }

    public void setDhCriacao(Timestamp dhCriacao) {
        this.dhCriacao = dhCriacao;
    }

    public String getAutor() {
        return autor;
    }

    public void setAutor(String autor) {
        this.autor = autor;
    }

    public String getVersaoBase() {
        return branch.getVersaoBase();
    }

    public boolean isFinalizada() {
        return "S".equals(finalizada);
    }

    public Long getRevisaoCriacao() {
        return revisaoCriacao;
    }

    public void setRevisaoCriacao(Long revisaoCriacao) {
        this.revisaoCriacao = revisaoCriacao;
    }

    public Long getRevisaoUltimoCommitTrunk() {
        return revisaoUltimoCommitTrunk;
    }

    public void setRevisaoUltimoCommitTrunk(Long revisaoUltimoCommit) {
        this.revisaoUltimoCommitTrunk = revisaoUltimoCommit;
    }

    /**
     * branch numOs, dhCriacao, revisaoCriacao and revisaoUltimoCommitTrunk must be non-null, or
     * this throws before any request is sent. FINALIZADA is always sent as "N" whatever the field
     * holds. A failed response becomes an IllegalStateException.
     */
    public void save(SankhyawServiceInvoker sankhyawServiceInvoker) throws SankhyawServiceInvoker.SankhyawServiceInvokerException {
        Element entityElem = new Element("entity");
        entityElem.setAttribute("name", ENTITY_NAME);

        Element campo = new Element("campo");
        campo.setAttribute("nome", "NUMOS");
        campo.setText(branch.getNumOs().toString());
        entityElem.addContent(campo);

        campo = new Element("campo");
        campo.setAttribute("nome", "NOMEBRANCH");
        campo.setText(branch.getNome());
        entityElem.addContent(campo);

        campo = new Element("campo");
        campo.setAttribute("nome", "VERSAOBASE");
        campo.setText(branch.getVersaoBase());
        entityElem.addContent(campo);

        campo = new Element("campo");
        campo.setAttribute("nome", "AUTOR");
        campo.setText(this.autor);
        entityElem.addContent(campo);

        campo = new Element("campo");
        campo.setAttribute("nome", "DHCRIACAO");
        // Minute precision in the JVM default time zone: seconds and milliseconds are dropped, so
        // a time of 14:05:37 is sent as 14:05 after the dd/MM/yyyy date.
        campo.setText(new SimpleDateFormat("dd/MM/yyyy HH:mm").format(dhCriacao));
        entityElem.addContent(campo);

        campo = new Element("campo");
        campo.setAttribute("nome", "REVISAOCRIACAO");
        campo.setText(revisaoCriacao.toString());
        entityElem.addContent(campo);

        campo = new Element("campo");
        campo.setAttribute("nome", "REVISAOULTCOMMIT");
        campo.setText(revisaoUltimoCommitTrunk.toString());
        entityElem.addContent(campo);

        campo = new Element("campo");
        campo.setAttribute("nome", "FINALIZADA");
        campo.setText("N");
        entityElem.addContent(campo);

        Element requestBodyElem = new Element("requestBody");
        requestBodyElem.addContent(entityElem);
        // The entity is wrapped in requestBody and sent as crud.save in the mge module. Only the
        // isFail check that follows turns a rejected save into an exception.
        SankhyawServiceInvoker.ServiceResponse serviceResponse = sankhyawServiceInvoker.call("crud.save", "mge", requestBodyElem);
        if (serviceResponse.isFail()) {
            throw new IllegalStateException(branch.getNumOs() + ": " + serviceResponse.getFailMsg());
        }
    }

    /**
     * Sends only NUMOS as the key and returns the response without checking isFail, so the caller
     * must inspect it. A null branch numOs throws before any call is made.
     */
    public SankhyawServiceInvoker.ServiceResponse delete(SankhyawServiceInvoker sankhyawServiceInvoker) throws SankhyawServiceInvoker.SankhyawServiceInvokerException {
        Element entityElem = new Element("entity");
        entityElem.setAttribute("name", ENTITY_NAME);

        Element campo = new Element("campo");
        campo.setAttribute("nome", "NUMOS");
        campo.setText(branch.getNumOs().toString());
        entityElem.addContent(campo);

        Element requestBodyElem = new Element("requestBody");
        requestBodyElem.addContent(entityElem);
        return sankhyawServiceInvoker.call("crud.remove", "mge", requestBodyElem);
    }

    public static SkwChange fromMeldariaW(BigDecimal numOs, SankhyawServiceInvoker sankhyawServiceInvoker) {
        SankhyawServiceInvoker.ServiceResponse serviceResponse = null;
        try {
            // Any exception from building or sending the query, including the checked invoker
            // exception, is rethrown as IllegalStateException naming the OS number.
            Element findSkwChangeElem = buildCriterioElem(ENTITY_NAME, "NUMOS", numOs.toString());
            serviceResponse = sankhyawServiceInvoker.call("crud.find", "mge", findSkwChangeElem);
        } catch (Exception e) {
            throw new IllegalStateException("Erro de comunicação com o Meldaria-W, não foi possível efetuar busca da SkwChange para a OS " + numOs.toString(), e);
        }
        if (serviceResponse.isFail()) {
            StringBuilder msgErr = new StringBuilder();
            // A failure message containing "Não autorizado" is replaced by a fixed message asking
            // for the stored password to be updated. Any other failure is reported as "numOs:
            // message".
            if (serviceResponse.getFailMsg().contains("Não autorizado")) {
                msgErr.append("Você alterou a senha do seu usuário do Meldaria-W, por favor atualize-a nas configurações do Sanklipse!");
            } else {
                msgErr.append(numOs);
                msgErr.append(": ");
                msgErr.append(serviceResponse.getFailMsg());
            }
            throw new IllegalStateException(msgErr.toString());
        }

        // An empty entidades list means there is no record for this NUMOS, so null is returned
        // instead of an exception. When there are several entities, only the first is read.
        List<Element> elemList = serviceResponse.getResponseBody().getChild("entidades").getChildren();
        if (elemList.isEmpty()) {
            return null;
        }

        Element changeElem = elemList.get(0);
        SkwBranch skwBranch = new SkwBranch();
        skwBranch.setNumOs(XMLUtils.getContentChildAsBigDecimal(changeElem, "NUMOS"));
        skwBranch.setNome(XMLUtils.getContentChildAsString(changeElem, "NOMEBRANCH"));

        // Keeps only the text after the first dash when something follows it. For example
        // "1067406-3.20" becomes "3.20", while "3.20" and "1067406-" stay unchanged.
        String versaoBase = XMLUtils.getContentChildAsString(changeElem, "VERSAOBASE");
        if (versaoBase != null) {
            int indexBranchName = versaoBase.indexOf('-');
            if (indexBranchName > -1 && indexBranchName + 1 < versaoBase.length()) {
                versaoBase = versaoBase.substring(indexBranchName + 1, versaoBase.length());
            }
        }
        skwBranch.setVersaoBase(versaoBase);

        SkwChange skwChange = new SkwChange();
        skwChange.branch = skwBranch;
        // longValue drops any fractional part of the revision numbers read back.
        skwChange.revisaoCriacao = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(changeElem, "REVISAOCRIACAO")).longValue();
        skwChange.revisaoUltimoCommitTrunk = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(changeElem, "REVISAOULTCOMMIT")).longValue();
        // FINALIZADA is copied straight from the record; unlike save, nothing here forces "N", so
        // a stored "S" makes isFinalizada true.
        skwChange.finalizada = XMLUtils.getContentChildAsString(changeElem, "FINALIZADA");
        skwChange.dhCriacao = XMLUtils.getContentChildAsTimeStamp(changeElem, "DHCRIACAO");
        skwChange.autor = XMLUtils.getContentChildAsString(changeElem, "AUTOR");

        return skwChange;
    }

    /**
     * True when at least one OrdemServico entity has this NUMOS. Unlike fromMeldariaW, call errors
     * propagate unwrapped.
     */
    public static boolean numOsIsValid(BigDecimal numOs, SankhyawServiceInvoker sankhyawServiceInvoker) throws Exception {
        // Queries the OrdemServico entity rather than ENTITY_NAME, with NUMOS as the single
        // criterion.
        Element criterioElem = buildCriterioElem("OrdemServico", "NUMOS", numOs.toString());
        SankhyawServiceInvoker.ServiceResponse serviceResponse = sankhyawServiceInvoker.call("crud.find", "mge", criterioElem);
        Element entidadesElem = XMLUtils.getRequiredChild(serviceResponse.getResponseBody(), "entidades");

        return !entidadesElem.getChildren().isEmpty();
    }

    /**
     * Builds requestBody, then entity with a name attribute, then one criterio with nome and valor
     * attributes. For example ("OrdemServico", "NUMOS", "123") gives entity name OrdemServico
     * holding criterio nome NUMOS, valor 123.
     */
    private static Element buildCriterioElem(String entityName, String campo, String valor) {
        Element requestBodyElem = new Element("requestBody");
        Element entityElem = new Element("entity");
        entityElem.setAttribute("name", entityName);
        Element criterioElem = new Element("criterio");
        criterioElem.setAttribute("nome", campo);
        criterioElem.setAttribute("valor", valor);
        entityElem.addContent(criterioElem);
        requestBodyElem.addContent(entityElem);
        return requestBodyElem;
    }

    /**
     * Manual check that sends one OrdemServico lookup for a fixed NUMOS and prints the raw
     * response body.
     */
    public static void main(String[] args) throws Exception {
        SankhyawServiceInvoker sankhyawServiceInvoker = new SankhyawServiceInvoker("http://127.0.0.1:8080", "SUP", "");

        Element criterioElem = buildCriterioElem("OrdemServico", "NUMOS", "12345678");
        SankhyawServiceInvoker.ServiceResponse serviceResponse = sankhyawServiceInvoker.call("crud.find", "mge", criterioElem);
        SankhyawServiceInvoker.printXML(serviceResponse.getResponseBody());
    }
}
