package br.com.meldaria.skw.environment.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * Revela a diferença entre duas coleções (de um mesmo tipo)
 *
 * @param <T>
 */
public class CollectionsDiff<T> {
    private Collection<T> first;
    private Collection<T> second;
    private Collection<T> faltou;
    private Collection<T> passou;
    private boolean lastResult;

    /**
     * Compara as duas coleções.
     *
     * @param c1 nunca nulo
     * @param c2 nunca nulo
     * @return true se NÃO houver diferença e false se houver diferença
     */
    public boolean diff(Collection<T> c1, Collection<T> c2) {
        // These are read-only views, not copies. Later changes to c1 or c2 show up in dumpResult.
        this.first = Collections.unmodifiableCollection(c1);
        this.second = Collections.unmodifiableCollection(c2);
        this.faltou = new ArrayList<T>();
        this.passou = new ArrayList<T>();
        // Uses contains, so duplicates are not counted: [a, a] against [a] reports no difference.
        // Lists cost O(n*m).
        for (T item : this.first) {
            if (!this.second.contains(item)) {
                // passou holds items in the first collection but not the second, and is exposed by
                // getExcedente. faltou is the reverse and is exposed by getFaltas.
                this.passou.add(item);
            }
        }

        for (T item : this.second) {
            if (!this.first.contains(item)) {
                this.faltou.add(item);
            }
        }

        lastResult = this.faltou.isEmpty() && this.passou.isEmpty();
        return lastResult;
    }

    /**
     * Retorna a diferença da segunda coleção para a primeira.
     * Somente disponível após chamar o método {@link #diff(Collection, Collection)}
     *
     * @return a diferença da segunda coleção para a primeira.
     * Somente disponível após chamar o método {@link #diff(Collection, Collection)}
     */
    public Collection<T> getFaltas() {
        // Calling this before diff throws NullPointerException, since faltou is still null.
        return Collections.unmodifiableCollection(this.faltou);
    }

    /**
     * Retorna coleção com objetos que existe na primeira coleção mas não existe na segunda coleção.
     * Somente disponível após chamar o método {@link #diff(Collection, Collection)}
     *
     * @return coleção com objetos que existe na primeira coleção mas não existe na segunda coleção.
     * Somente disponível após chamar o método {@link #diff(Collection, Collection)}
     */
    public Collection<T> getExcedente() {
        return Collections.unmodifiableCollection(this.passou);
    }

    /**
     * Imprime em forma de texto os itens contidos na primeira e segunda coleção
     * (após ter chamado o {@link #diff(Collection, Collection)}) e também, se houver, as faltas e os excedentes.
     */
    public String dumpResult() {
        // Needs a prior diff call, and every element needs a non-null toString target.
        StringBuilder out = new StringBuilder();

        out.append("\n\n[CollectionsDiff] Primeira coleção:");
        for (T elem : this.first) {
            out.append("\n   ");
            out.append(elem.toString());
        }

        out.append("\n\n[CollectionsDiff] Segunda coleção:");
        for (T elem : this.second) {
            out.append("\n   ");
            out.append(elem.toString());
        }

        if (this.lastResult) {
            // Inserted at the start so the verdict precedes both listings.
            out.insert(0, "[CollectionsDiff] Não há diferenção entre as duas coleções!");
            return out.toString();
        }

        if (!this.faltou.isEmpty()) {
            out.append("\n\n[CollectionsDiff] Faltas:");
            for (T elem : this.faltou) {
                out.append("\n   ");
                out.append(elem.toString());
            }
        }

        if (!this.passou.isEmpty()) {
            out.append("\n\n[CollectionsDiff] Excedente:");
            for (T elem : this.passou) {
                out.append("\n   ");
                out.append(elem.toString());
            }
        }

        return out.toString();
    }
}
