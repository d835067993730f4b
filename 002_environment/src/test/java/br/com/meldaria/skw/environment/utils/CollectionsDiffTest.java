/*
 * Exercises CollectionsDiff with a two-element HashSet and a three-element ArrayList holding the
 * same two titles plus one more. The tests check the equality result and which side reports the
 * extra title.
 */
package br.com.meldaria.skw.environment.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import org.hamcrest.Matchers;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class CollectionsDiffTest {
    private Collection<String> listaMenor;
    private Collection<String> listaMaior;

    /**
     * Runs before each test, so every test starts with fresh collections.
     */
    @Before
    public void init() {
        this.listaMenor = new HashSet<String>();
        this.listaMenor.add("De Volta para o futuro");
        this.listaMenor.add("O Exterminador do Futuro");

        this.listaMaior = new ArrayList<String>();
        this.listaMaior.add("Os Goonies");
        this.listaMaior.add("De Volta para o futuro");
        this.listaMaior.add("O Exterminador do Futuro");
    }

    @Test
    public void testColecoesIguais() {
        CollectionsDiff<String> collectionDiff = new CollectionsDiff<String>();
        // Passing the same collection twice gives no difference in either direction.
        boolean equals = collectionDiff.diff(this.listaMenor, this.listaMenor);
        Assert.assertThat(equals, Matchers.is(true));
        Assert.assertThat(collectionDiff.getFaltas().isEmpty(), Matchers.is(true));
        Assert.assertThat(collectionDiff.getExcedente().isEmpty(), Matchers.is(true));
    }

    @Test
    public void testFaltouItem() {
        CollectionsDiff<String> collectionDiff = new CollectionsDiff<String>();
        // With the larger list second, its extra title is in the second collection but not the
        // first, so it is reported as a falta and nothing is excedente.
        boolean equals = collectionDiff.diff(this.listaMenor, this.listaMaior);
        Assert.assertThat(equals, Matchers.is(false));

        Assert.assertThat("Comparando listaMenor com listaMaior: Deveria faltar itens!", collectionDiff.getFaltas().isEmpty(), Matchers.is(false));
        Assert.assertThat("Comparando listaMenor com listaMaior: Não deveria passar itens!", collectionDiff.getExcedente().isEmpty(), Matchers.is(true));
    }

    @Test
    public void testPassouItem() {
        CollectionsDiff<String> collectionDiff = new CollectionsDiff<String>();
        // Swapping the order moves the extra title into the excedente list and leaves faltas
        // empty. Membership is tested with contains, so the different collection types do not
        // matter.
        boolean equals = collectionDiff.diff(this.listaMaior, this.listaMenor);
        Assert.assertThat(equals, Matchers.is(false));

        Assert.assertThat("Comparando listaMaior com listaMenor: NÃO Deveria faltar itens!", collectionDiff.getFaltas().isEmpty(), Matchers.is(true));
        Assert.assertThat("Comparando listaMaior com listaMenor: Deveria passar itens!", collectionDiff.getExcedente().isEmpty(), Matchers.is(false));
    }
}
