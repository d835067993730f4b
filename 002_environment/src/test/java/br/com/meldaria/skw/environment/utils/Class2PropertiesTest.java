/*
 * Checks Class2Properties by saving a small bean to a properties file in the working directory. It
 * then reads the file back as raw Properties to verify the keys and values, and in one test loads
 * it again into a new bean. The files are not deleted afterwards.
 */
package br.com.meldaria.skw.environment.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Properties;

import org.hamcrest.Matchers;
import org.junit.Assert;
import org.junit.Test;

/**
 * @see Class2Properties
 *
 */
public class Class2PropertiesTest {

    /**
     * Simples bean para teste.
     *
     */
    public static class Pojo {
        private String string;
        private Integer integer;
        private int i;
        private double d;
        private BigDecimal bd;
        private char ch;
        private Character character;
        /**
         * This field covers the camel-case rule and is stored under the key camel.case.
         */
        private String camelCase;
    }

    @Test
    public void testPojo2Proeprties() {
        Pojo pojo = new Pojo();
        pojo.string = "fulano";
        pojo.integer = 10;
        pojo.i = 5;
        pojo.bd = new BigDecimal("9999999999");
        pojo.ch = 'w';
        pojo.character = 'W';
        pojo.d = 3.14;
        pojo.camelCase = "a chave é 'camel.case'";

        Class2Properties<Pojo> class2Prop = new Class2Properties<Pojo>();

        File propFile = new File("testPojo2Proeprties.properties");

        InputStream in = null;
        try {
            class2Prop.saveProperties(pojo, propFile);

            Properties p = new Properties();
            in = new FileInputStream(propFile);
            p.load(in);

            Assert.assertThat(p.getProperty("string"), Matchers.is(pojo.string));
            Assert.assertThat(p.getProperty("integer"), Matchers.is(pojo.integer.toString()));
            Assert.assertThat(p.getProperty("i"), Matchers.is(String.valueOf(pojo.i)));
            Assert.assertThat(p.getProperty("bd"), Matchers.is(pojo.bd.toString()));
            Assert.assertThat(p.getProperty("ch"), Matchers.is(String.valueOf(pojo.ch)));
            Assert.assertThat(p.getProperty("character"), Matchers.is(String.valueOf(pojo.character)));
            // A double is stored through toString, so 3.14 appears as the text 3.14.
            Assert.assertThat(p.getProperty("d"), Matchers.is(String.valueOf(pojo.d)));
            Assert.assertThat(p.getProperty("camel.case"), Matchers.is(pojo.camelCase));
        } catch (Exception e) {
            // Any exception while saving or reading fails the test, after its stack trace is
            // printed.
            e.printStackTrace();
            Assert.fail();
        } finally {
            EnvironmentUtil.close(in);
        }


        try {
            // Round trip: keys are turned back into field names and the BigDecimal is rebuilt from
            // its text, so the value compares equal.
            Pojo pojo2 = class2Prop.loadFromProperties(propFile, Pojo.class);
            Assert.assertThat(pojo2.bd, Matchers.is(pojo.bd));
        } catch (Exception e) {
            e.printStackTrace();
            Assert.fail();
        }
    }

    @Test
    public void testPojo2ProeprtiesWithPrefix() {
        Pojo pojo = new Pojo();
        pojo.string = "fulano";
        pojo.integer = 10;
        pojo.i = 5;
        pojo.bd = new BigDecimal("9999999999");
        pojo.ch = 'w';
        pojo.character = 'W';
        pojo.d = 3.14;

        // With a prefix, every key is written as the prefix, a dot and the converted field name.
        Class2Properties<Pojo> class2Prop = new Class2Properties<Pojo>("prefix");

        File propFile = new File("testPojo2ProeprtiesPrefix.properties");

        InputStream in = null;
        try {
            class2Prop.saveProperties(pojo, propFile);

            Properties p = new Properties();
            in = new FileInputStream(propFile);
            p.load(in);

            Assert.assertThat(p.getProperty("prefix.string"), Matchers.is(pojo.string));
            Assert.assertThat(p.getProperty("prefix.integer"), Matchers.is(pojo.integer.toString()));
            Assert.assertThat(p.getProperty("prefix.i"), Matchers.is(String.valueOf(pojo.i)));
            Assert.assertThat(p.getProperty("prefix.bd"), Matchers.is(pojo.bd.toString()));
            Assert.assertThat(p.getProperty("prefix.ch"), Matchers.is(String.valueOf(pojo.ch)));
            Assert.assertThat(p.getProperty("prefix.d"), Matchers.is(String.valueOf(pojo.d)));
            // camelCase is never set here, so saveProperties leaves it out and getProperty returns
            // null, which Matchers.is(null) accepts.
            Assert.assertThat(p.getProperty("prefix.camel.case"), Matchers.is(pojo.camelCase));
        } catch (Exception e) {
            e.printStackTrace();
            Assert.fail();
        } finally {
            EnvironmentUtil.close(in);
        }
    }

}
