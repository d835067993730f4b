/*
 * Holds a license resource: an id, a module number and a collection of optional numbers, with a
 * getter and a setter for each.
 */
package br.com.meldaria.skw.environment.pkgextension;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashSet;

public class LicenseResource {

    private String id;
    private BigDecimal module;
    private Collection<BigDecimal> optionals = new HashSet<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public BigDecimal getModule() {
        return module;
    }

    public void setModule(BigDecimal module) {
        this.module = module;
    }

    public Collection<BigDecimal> getOptionals() {
        return optionals;
    }

    /**
     * Replaces the collection outright: the default empty HashSet is dropped and the caller's
     * collection is shared, not copied.
     */
    public void setOptionals(Collection<BigDecimal> optional) {
        this.optionals = optional;
    }
}
