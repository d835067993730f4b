/*
 * Keeps a list of objects in a temporary random-access file, holding in memory only one Row per
 * element: its file offset, its serialized length and the key values that ObjectIO.getPKsList
 * returns. add serializes each object through ObjectIO.writeObject into a reusable byte buffer and
 * writes it to the file, and get and the iterator seek back to the offset and rebuild the object
 * with ObjectIO.readObject. A window of up to bufSize recently read elements, bounded by
 * iniBufIndex and endBufIndex, serves nearby get calls without disk reads. Each operation that
 * reorders or drops rows resets that window to empty. Sorting reorders only the Row list, and
 * close releases and deletes the file.
 */
package com.meldaria.util.io;

import com.meldaria.util.CustomByteArrayOutputStream;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class DiskList implements List {

    /**
     * writeObject and readObject must be symmetric, since getObject hands readObject exactly the
     * bytes writeObject produced; getPKsList supplies the keys kept in memory for getPKs and
     * sortByPKs.
     */
    public static interface ObjectIO {
        public Object readObject(DataInputStream in) throws Exception;

        public void writeObject(DataOutputStream out, Object obj) throws Exception;

        public Object[] getPKsList(Object obj);
    }

    /**
     * offset is where the element's bytes start in the file and rowLength is how many bytes
     * getObject reads back from there.
     */
    public static class Row {

        private Long offset;
        private Object[] pks;
        private int rowLength;

        public Row(Long offset, Object[] pks, int rowLength) {
            this.offset = offset;
            this.pks = pks;
            this.rowLength = rowLength;
        }

        public int getLength() {
            return rowLength;
        }

        public Long getOffset() {
            return offset;
        }

        public Object[] getPks() {
            return pks;
        }

    }

    /**
     * Ranges shorter than this are insertion sorted instead of split further, in both merge sorts.
     */
    private final static int INSERTIONSORT_THRESHOLD = 7;

    /**
     * Positions in this list are the list indices; the file itself keeps the order in which rows
     * were added.
     */
    private List rows;

    private ObjectIO objectIO;
    /**
     * Collects one serialized row before it goes to the file; reset before every write so rows
     * never mix.
     */
    private CustomByteArrayOutputStream outputStream;
    /**
     * Wraps inputStreamBuff and is reset to its mark at position 0 after each read, so every
     * readObject starts at the first byte of a row.
     */
    private ByteArrayInputStream inputStream;
    /**
     * Sized maxRowLength, so a serialized object must fit in that many bytes to be read back.
     */
    private byte[] inputStreamBuff;

    /**
     * Both file fields stay null until the first add, and close sets them back to null.
     */
    private File diskFile;
    private RandomAccessFile file;

    /**
     * These counters are reported only through getInfo and are not cleared by clear or close.
     */
    private int numAdds;
    private int numSets;
    private int numGets;

    private int maxRowLength;

    /**
     * Slot k of buffer holds the element at index iniBufIndex + k; iniBufIndex at MAX_VALUE and
     * endBufIndex at MIN_VALUE mark an empty window, since no index falls between them.
     */
    private int bufSize;
    private int iniBufIndex;
    private int endBufIndex;
    private Object[] buffer;

    /**
     * A bufSize of zero or less becomes 1, so the window always has room for the requested
     * element; a maxRowLength of zero or less is rejected because the row buffers could not hold
     * anything.
     */
    public DiskList(ObjectIO objectIO, int bufSize, int maxRowLength) {
        this.objectIO = objectIO;
        if (bufSize <= 0) {
            bufSize = 1;
        }
        if (maxRowLength <= 0) {
            throw new IllegalArgumentException("O maior conte\u00fado de cada linha deve ser maior que zero.");
        }

        this.bufSize = bufSize;
        this.maxRowLength = maxRowLength;
        rows = new ArrayList();
        buffer = new Object[bufSize];
        iniBufIndex = Integer.MAX_VALUE;
        endBufIndex = Integer.MIN_VALUE;

        numAdds = 0;
        numSets = 0;
        numGets = 0;
    }

    public boolean add(Object o) {
        try {
            // The first add creates the temporary file and both row buffers; mark(0) records
            // position 0 for the resets in getObject.
            if (file == null) {
                diskFile = File.createTempFile("DiskList", "tmp");
                file = new RandomAccessFile(diskFile, "rw");
                outputStream = new CustomByteArrayOutputStream(maxRowLength);

                inputStreamBuff = new byte[maxRowLength];
                inputStream = new ByteArrayInputStream(inputStreamBuff);
                inputStream.mark(0);
            }

            // Each row goes one byte past the current end of the file, and the pointer after this
            // seek becomes its offset, so in an empty file the first row starts at offset 1.
            file.seek(file.length() + 1);
            Long offset = new Long(file.getFilePointer());
            outputStream.reset();
            objectIO.writeObject(new DataOutputStream(outputStream), o);
            // The Row records the byte count of this object's serialized form, which is exactly
            // how much getObject later reads.
            rows.add(new Row(offset, objectIO.getPKsList(o), outputStream.size()));
            file.write(outputStream.getInternalBuffer());

            numAdds++;
        } catch (Exception e) {
            // Checked failures from the file or from ObjectIO leave as IllegalStateException with
            // the original as cause, as in clear, close, set and getObject.
            IllegalStateException error = new IllegalStateException();
            error.initCause(e);
            throw error;
        }
        return true;
    }

    public void add(int index, Object element) {
        throw new UnsupportedOperationException();
    }

    public boolean addAll(Collection c) {
        throw new UnsupportedOperationException();
    }

    public boolean addAll(int index, Collection c) {
        throw new UnsupportedOperationException();
    }

    /**
     * Truncates the file but keeps it open, so later adds reuse the same temporary file.
     */
    public void clear() {
        try {
            if (file != null) {
                file.setLength(0);
            }

            rows.clear();

            iniBufIndex = Integer.MAX_VALUE;
            endBufIndex = Integer.MIN_VALUE;
        } catch (Exception e) {
            IllegalStateException error = new IllegalStateException();
            error.initCause(e);
            throw error;
        }

    }

    /**
     * Unlike clear, this releases and deletes the file; a later add sees file as null and creates
     * a new one.
     */
    public void close() {
        try {
            if (file != null) {
                file.close();
                file = null;
            }
            if (diskFile != null) {
                diskFile.delete();
                diskFile = null;
            }

            rows.clear();
            iniBufIndex = Integer.MAX_VALUE;
            endBufIndex = Integer.MIN_VALUE;
        } catch (IOException e) {
            IllegalStateException error = new IllegalStateException();
            error.initCause(e);
            throw error;
        }
    }

    public boolean contains(Object o) {
        throw new UnsupportedOperationException();
    }

    public boolean containsAll(Collection c) {
        throw new UnsupportedOperationException();
    }

    /**
     * rangeCheck runs first so updateBuffer only sees indices in [0, size); afterwards the window
     * covers index, so index - iniBufIndex is a valid slot.
     */
    public Object get(int index) {
        rangeCheck(index);
        updateBuffer(index);

        numGets++;
        return buffer[index - iniBufIndex];
    }

    public String getInfo() {
        return "numLinhas=" + rows.size() + ", numSets=" + numSets + ", numAdds=" + numAdds + ", numGets=" + numGets;
    }

    /**
     * Answers from the in-memory keys only, with no disk read and no change to the window.
     */
    public Object[] getPKs(int index) {
        rangeCheck(index);
        return ((Row) rows.get(index)).pks;
    }

    public int indexOf(Object o) {
        throw new UnsupportedOperationException();
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    public Iterator iterator() {
        // Each next reads its element straight from disk through getObject and does not use or
        // fill the window.
        return new Iterator() {
            Iterator rowsIterator = rows.iterator();

            public boolean hasNext() {
                return rowsIterator.hasNext();
            }

            public Object next() {
                Row row = (Row) rowsIterator.next();
                return getObject(row);
            }

            // Dropping a Row shifts later indices, so the window is cleared; the row's bytes stay
            // in the file.
            public void remove() {
                rowsIterator.remove();

                iniBufIndex = Integer.MAX_VALUE;
                endBufIndex = Integer.MIN_VALUE;
            }
        };
    }

    public int lastIndexOf(Object o) {
        throw new UnsupportedOperationException();
    }

    public ListIterator listIterator() {
        throw new UnsupportedOperationException();
    }

    public ListIterator listIterator(int index) {
        throw new UnsupportedOperationException();
    }

    /**
     * The object is read before its Row is dropped; the file space is not reclaimed, and later
     * indices shift down by one, which is why the window is cleared.
     */
    public Object remove(int index) {
        rangeCheck(index);
        Object o = getObject((Row) rows.get(index));
        rows.remove(index);
        iniBufIndex = Integer.MAX_VALUE;
        endBufIndex = Integer.MIN_VALUE;
        return o;
    }

    public boolean remove(Object o) {
        throw new UnsupportedOperationException();
    }

    public boolean removeAll(Collection c) {
        throw new UnsupportedOperationException();
    }

    /**
     * Same index removal as remove(int) but skips reading the object from disk.
     */
    public void removeWithoutReturn(int index) {
        rangeCheck(index);
        rows.remove(index);
        iniBufIndex = Integer.MAX_VALUE;
        endBufIndex = Integer.MIN_VALUE;
    }

    public boolean retainAll(Collection c) {
        throw new UnsupportedOperationException();
    }

    /**
     * The new bytes overwrite the old ones at the same offset and the new Row keeps the old
     * rowLength, so reads return the new object intact only when its serialized form has the same
     * length.
     */
    public Object set(int index, Object o) {
        try {
            rangeCheck(index);

            // ATUALIZA A LINHA NA LISTA
            Row row = (Row) rows.get(index);
            Row updateRow = new Row(row.offset, objectIO.getPKsList(o), row.rowLength);
            rows.set(index, updateRow);

            // ESCREVE LINHA NO ARQUIVO
            file.seek(row.offset);
            outputStream.reset();
            objectIO.writeObject(new DataOutputStream(outputStream), o);
            file.write(outputStream.getInternalBuffer());

            // ATUALIZA BUFFER
            if (index >= iniBufIndex && index <= endBufIndex) {
                // Only a slot already holding this index is refreshed; an index outside the window
                // is read from disk with its new bytes on the next load.
                buffer[index - iniBufIndex] = o;
            }

            numSets++;

            return null;
        } catch (Exception e) {
            IllegalStateException error = new IllegalStateException();
            error.initCause(e);
            throw error;
        }
    }

    public int size() {
        return rows.size();
    }

    /**
     * aux is a copy of rows used as scratch space, and the sorted order is written back into rows;
     * the comparator receives deserialized objects, so each comparison costs two disk reads.
     */
    public void sort(Comparator c) {
        List aux = new ArrayList();
        aux.addAll(rows);

        mergeSort(aux, rows, 0, rows.size(), 0, c);
        iniBufIndex = Integer.MAX_VALUE;
        endBufIndex = Integer.MIN_VALUE;
    }

    /**
     * The wrapper compares the pks arrays of two Rows, so this sort needs no disk reads.
     */
    public void sortByPKs(final Comparator c) {
        List aux = new ArrayList();
        aux.addAll(rows);

        mergeSortByPKs(aux, rows, 0, rows.size(), 0, new Comparator() {

            public int compare(Object o1, Object o2) {
                Row r1 = (Row) o1;
                Row r2 = (Row) o2;

                return c.compare(r1.pks, r2.pks);
            }
        });
        iniBufIndex = Integer.MAX_VALUE;
        endBufIndex = Integer.MIN_VALUE;
    }

    public List subList(int fromIndex, int toIndex) {
        throw new UnsupportedOperationException();
    }

    public Object[] toArray() {
        throw new UnsupportedOperationException();
    }

    public Object[] toArray(Object[] a) {
        throw new UnsupportedOperationException();
    }

    /**
     * Reads rowLength bytes at the row's offset into inputStreamBuff, which inputStream wraps, so
     * readObject sees only that row; the finally block rewinds the stream even when reading fails.
     */
    private Object getObject(Row row) {
        try {
            file.seek(row.offset);
            file.read(inputStreamBuff, 0, row.rowLength);
            return objectIO.readObject(new DataInputStream(inputStream));
        } catch (Exception e) {
            IllegalStateException error = new IllegalStateException();
            error.initCause(e);
            throw error;
        } finally {
            inputStream.reset();
        }
    }

    /**
     * Src is the source array that starts at index 0 Dest is the (possibly
     * larger) array destination with a possible offset low is the index in dest
     * to start sorting high is the end index in dest to end sorting off is the
     * offset to generate corresponding low, high in src
     */
    private void mergeSort(List src, List dest, int low, int high, int off, Comparator c) {
        // At the top level off is 0 and src holds the same Rows as dest; each recursion level
        // swaps the two lists. For 10 rows, length 10 is not below 7, so [0,5) and [5,10) are
        // insertion sorted into src and then merged into dest.
        int length = high - low;

        // Insertion sort on smallest arrays
        if (length < INSERTIONSORT_THRESHOLD) {
            for (int i = low; i < high; i++) {
                for (int j = i; j > low && c.compare(getObject((Row) dest.get(j - 1)), getObject((Row) dest.get(j))) > 0; j--) {
                    swap(dest, j, j - 1);
                }
            }
            return;
        }

        // Recursively sort halves of dest into src
        int destLow = low;
        int destHigh = high;
        low += off;
        high += off;
        // mid is computed in src coordinates, after low and high were shifted by off.
        int mid = (low + high) >> 1;
        mergeSort(dest, src, low, mid, -off, c);
        mergeSort(dest, src, mid, high, -off, c);

        // If list is already sorted, just copy from src to dest. This is an
        // optimization that results in faster sorts for nearly ordered lists.
        if (c.compare(getObject((Row) src.get(mid - 1)), getObject((Row) src.get(mid))) <= 0) {
            // When the last element of the left half is not greater than the first of the right,
            // the halves are already in order and are copied as they are.
            for (int i = 0; i < length; i++) {
                dest.set(i + destLow, src.get(i + low));
            }
            return;
        }

        // Merge sorted halves (now in src) into dest
        for (int i = destLow, p = low, q = mid; i < destHigh; i++) {
            // The left head is taken on ties, so elements that compare equal keep their previous
            // relative order.
            if (q >= high || p < mid && c.compare(getObject((Row) src.get(p)), getObject((Row) src.get(q))) <= 0) {
                dest.set(i, src.get(p++));
            } else {
                dest.set(i, src.get(q++));
            }
        }
    }

    /**
     * Src is the source array that starts at index 0 Dest is the (possibly
     * larger) array destination with a possible offset low is the index in dest
     * to start sorting high is the end index in dest to end sorting off is the
     * offset to generate corresponding low, high in src
     */
    private void mergeSortByPKs(List src, List dest, int low, int high, int off, Comparator c) {
        // Same algorithm as mergeSort, but the comparator works on Rows directly instead of on
        // objects read from disk.
        int length = high - low;

        // Insertion sort on smallest arrays
        if (length < INSERTIONSORT_THRESHOLD) {
            for (int i = low; i < high; i++) {
                for (int j = i; j > low && c.compare(dest.get(j - 1), dest.get(j)) > 0; j--) {
                    swap(dest, j, j - 1);
                }
            }
            return;
        }

        // Recursively sort halves of dest into src
        int destLow = low;
        int destHigh = high;
        low += off;
        high += off;
        int mid = (low + high) >> 1;
        mergeSortByPKs(dest, src, low, mid, -off, c);
        mergeSortByPKs(dest, src, mid, high, -off, c);

        // If list is already sorted, just copy from src to dest. This is an
        // optimization that results in faster sorts for nearly ordered lists.
        if (c.compare(src.get(mid - 1), src.get(mid)) <= 0) {
            for (int i = 0; i < length; i++) {
                dest.set(i + destLow, src.get(i + low));
            }
            return;
        }

        // Merge sorted halves (now in src) into dest
        for (int i = destLow, p = low, q = mid; i < destHigh; i++) {
            if (q >= high || p < mid && c.compare(src.get(p), src.get(q)) <= 0) {
                dest.set(i, src.get(p++));
            } else {
                dest.set(i, src.get(q++));
            }
        }
    }

    private void rangeCheck(int index) {
        if (index >= rows.size() || index < 0) {
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + rows.size());
        }
    }

    private void swap(List x, int a, int b) {
        Object t = x.get(a);
        x.set(a, x.get(b));
        x.set(b, t);
    }

    /**
     * Loads a window of up to bufSize elements about centered on index, reusing elements already
     * held where the old and new windows overlap. With bufSize 10, 100 rows and an empty window,
     * get(40) gives start 35 and end 44, and all ten are read from disk.
     */
    private void updateBuffer(int index) {
        if (index < iniBufIndex || index > endBufIndex) {
            int newIniBufIndex = index - bufSize / 2 < 0 ? 0 : index - bufSize / 2;
            // Near the end the window is cut at the last row, so with 100 rows and index 98 it
            // covers 93 to 99.
            int newEndBufIndex = newIniBufIndex + bufSize - 1 >= rows.size() ? rows.size() - 1 : newIniBufIndex + bufSize - 1;

            if (newIniBufIndex >= iniBufIndex && newIniBufIndex <= endBufIndex) {
                // Novo inicio dentro do buffer atual
                for (int i = newIniBufIndex; i <= endBufIndex; i++) {
                    // The new start is above the old one, so each target slot lies below its
                    // source and ascending order never overwrites an entry before it is copied.
                    // With window 35..44, get(45) moves entries 40..44 to slots 0..4.
                    buffer[i - newIniBufIndex] = buffer[i - iniBufIndex];
                }
                for (int i = endBufIndex + 1; i <= newEndBufIndex; i++) {
                    // Rows past the old end are read from disk; in the example above, 45..49 fill
                    // slots 5..9.
                    buffer[i - newIniBufIndex] = getObject((Row) rows.get(i));
                }
            } else if (newEndBufIndex <= endBufIndex && newEndBufIndex >= iniBufIndex) {
                // Novo final dentro do buffer atual
                for (int i = newEndBufIndex; i >= iniBufIndex; i--) {
                    // The new start is below the old one, so targets lie above their sources and
                    // the copy must run downward. With window 35..44, get(34) gives 29..38 and
                    // moves entries 38..35 into slots 9..6.
                    buffer[i - newIniBufIndex] = buffer[i - iniBufIndex];
                }
                for (int i = newIniBufIndex; i < iniBufIndex; i++) {
                    // Rows before the old start are read from disk; in that example 29..34 fill
                    // slots 0..5.
                    buffer[i - newIniBufIndex] = getObject((Row) rows.get(i));
                }
            } else {
                // Novo buffer totalmente fora
                for (int i = newIniBufIndex; i <= newEndBufIndex; i++) {
                    // With no overlap, every element of the new window is read from disk.
                    buffer[i - newIniBufIndex] = getObject((Row) rows.get(i));
                }
            }

            iniBufIndex = newIniBufIndex;
            endBufIndex = newEndBufIndex;
        }
    }

}
