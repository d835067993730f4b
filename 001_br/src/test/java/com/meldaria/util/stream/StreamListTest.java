/*
 * Exercises StreamList's counting, grouping, filtering, mapping, numeric and sort operations
 * against one list of five people built once in initialize(). Each test reads that shared static
 * list and asserts on a newly returned result. None of the operations called here change the
 * shared list, so the order the tests run in does not matter. The name Pessoa4 appears twice on
 * purpose, to check that duplicates are merged by key or kept in sequence.
 */
package com.meldaria.util.stream;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.stream.util.StreamListUtils;
import com.meldaria.util.stream.util.transformers.ToIntegerTransformer;
import com.meldaria.util.stream.util.transformers.ToStringTransformer;
import com.meldaria.util.stream.util.transformers.ValueTransformer;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class StreamListTest {
   
    private static StreamList<Pessoa> pessoas;
    private static ToStringTransformer<Pessoa> pessoaKeyBuilder;
    private static List<String> expectedNameMapList;
    private static List<String> expectedSortedNameList;
    
    
    /**
     * Ages 27+27+27+18+23 give 122, and the exact mean 122/5 is 24.4. The average check passes
     * only when avg() returns a BigDecimal equal to this value, and BigDecimal equality also
     * compares scale.
     */
    private BigDecimal ageAvg = BigDecimalUtil.valueOf(24L);
    private BigDecimal ageSum = BigDecimalUtil.valueOf(122L);
    
    private static class Pessoa {
        String name;
        int idade;

        public Pessoa(String name, int idade) {
            this.name = name;
            this.idade = idade;
        }
    }

    @BeforeClass
    public static void initialize() {
        // Insertion order matters here: nameMapTeste expects mapping to keep it. The duplicate
        // Pessoa4 at positions 0 and 2 gives four distinct keys from five entries.
        pessoas = new StreamList<Pessoa>();
        pessoas.add(new Pessoa("Pessoa4", 27));
        pessoas.add(new Pessoa("Pessoa3", 27));
        pessoas.add(new Pessoa("Pessoa4", 27));
        pessoas.add(new Pessoa("Pessoa1", 18));
        pessoas.add(new Pessoa("Pessoa2", 23));

        pessoaKeyBuilder = new ToStringTransformer<StreamListTest.Pessoa>() {
            
            @Override
            public String transform(Pessoa toTransform) {
                return toTransform.name;
            }
        };

        expectedNameMapList = Arrays.asList("Pessoa4", "Pessoa3", "Pessoa4", "Pessoa1", "Pessoa2");
        // Built with the varargs constructor; in natural String order both Pessoa4 entries come
        // last.
        expectedSortedNameList = new StreamList<String>("Pessoa1", "Pessoa2", "Pessoa3", "Pessoa4", "Pessoa4");
    }

    @Test
    public void countTeste() {
        Map<String, Integer> result = pessoas.count(pessoaKeyBuilder);
        // Five people share four distinct names, because the two Pessoa4 entries fall under one
        // key with count 2.
        Assert.assertEquals(4, result.values().size());
        Assert.assertEquals(result.get("Pessoa1").intValue(), 1L);
        Assert.assertEquals(result.get("Pessoa4").intValue(), 2L);
    }

    @Test
    public void groupTeste() {
        Map<String, StreamList<Pessoa>> result = pessoas.group(pessoaKeyBuilder);
        Assert.assertEquals(4, result.values().size());
        Assert.assertEquals(1, result.get("Pessoa1").size());
        // The two Pessoa4 objects are separate instances that land in the same group list.
        Assert.assertEquals(2, result.get("Pessoa4").size());
    }

    @Test
    public void filterTeste() {
        final HashMap<String, Integer> expects = new HashMap<String, Integer>();

        // A name no one has checks that filter returns an empty list; a null result would throw on
        // size().
        expects.put("NAO_EXISTENTE", 0);
        expects.put("Pessoa1", 1);
        expects.put("Pessoa4", 2);

        for (final Map.Entry<String, Integer> entry : expects.entrySet()) {

            StreamList<Pessoa> filtered = pessoas.filter(new StreamListUtils.Predicate<Pessoa>() {
                @Override
                public boolean accept(Pessoa pessoa) {
                    return entry.getKey().equals(pessoa.name);
                }
            });

            Assert.assertEquals(entry.getValue().intValue(), filtered.size());

        }
    }
    
    @Test
    public void nameMapTeste() {
        StreamList<String> mapped = pessoas.map(new ValueTransformer<Pessoa, String>() {
            @Override
            public String transform(Pessoa toTransform) {
                return toTransform.name;
            }
        });
        
        // Equality holds because the Arrays.asList list compares element by element with any List,
        // and StreamList implements List.
        Assert.assertEquals(expectedNameMapList, mapped);
    }
    
    @Test
    public void ageAvgTeste() {
        
        BigDecimal avg = pessoas.mapToInt(new ToIntegerTransformer<Pessoa>() {
            @Override
            public Integer transform(Pessoa toTransform) {
                return toTransform.idade;
            }
        }).avg();
        
        Assert.assertEquals(ageAvg, avg);
    }
    
    @Test
    public void ageSumTeste() {
        
        BigDecimal sum = pessoas.mapToInt(new ToIntegerTransformer<Pessoa>() {
            @Override
            public Integer transform(Pessoa toTransform) {
                return toTransform.idade;
            }
        }).sum();
        
        // Compared as int values, so a difference only in BigDecimal scale does not fail this
        // test.
        Assert.assertEquals(ageSum.intValue(), sum.intValue());
    }
    
    @Test
    public void sortByNameTeste() {
        // sort() reorders the new String list returned by mapToString, not pessoas, so the other
        // tests still see the original order.
        StreamList<String> sorted = pessoas.mapToString(pessoaKeyBuilder).sort();
        Assert.assertArrayEquals(expectedSortedNameList.toArray(), sorted.toArray());
    }
    
}
