package com.meldaria.util.stream;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

/**
 * StreamList de números, com soma e média.
 */
public class NumberStreamList<T extends Number> extends StreamList<T> {

    public NumberStreamList(List<T> baseList) {
        super(baseList);
    }

    public BigDecimal sum() {
        BigDecimal sum = BigDecimal.ZERO;
        for (T value : baseList) {
            sum = sum.add(value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString()));
        }
        return sum;
    }

    /**
     * Média na escala da soma, arredondada (HALF_UP); zero para a lista vazia.
     */
    public BigDecimal avg() {
        if (baseList.isEmpty()) {
            return BigDecimal.ZERO;
        }
        return sum().divide(BigDecimal.valueOf(baseList.size()), RoundingMode.HALF_UP);
    }
}
