package com.meldaria.util.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;

public class DiskListTest {

	private static final DiskList.ObjectIO TEXTO = new DiskList.ObjectIO() {
		public Object readObject(DataInputStream in) throws Exception {
			return in.readUTF();
		}

		public void writeObject(DataOutputStream out, Object obj) throws Exception {
			out.writeUTF((String) obj);
		}

		public Object[] getPKsList(Object obj) {
			return new Object[] { ((String) obj).length() };
		}
	};

	@Test
	public void gravaOrdenaELeDoDisco() {
		DiskList list = new DiskList(TEXTO, 2, 64);
		try {
			for (String s : new String[] { "pera", "uva", "abacaxi", "kiwi", "maçã" }) {
				list.add(s);
			}
			list.sort(new Comparator() {
				public int compare(Object a, Object b) {
					return ((String) a).compareTo((String) b);
				}
			});
			List<Object> lidos = new ArrayList<Object>();
			for (int i = 0; i < list.size(); i++) {
				lidos.add(list.get(i));
			}
			assertEquals(java.util.Arrays.asList("abacaxi", "kiwi", "maçã", "pera", "uva"), lidos);

			list.set(1, "figo");
			assertEquals("figo", list.get(1));
			assertEquals("abacaxi", list.remove(0));
			assertEquals("figo", list.iterator().next());

			list.sortByPKs(new Comparator() {
				public int compare(Object a, Object b) {
					return (Integer) ((Object[]) b)[0] - (Integer) ((Object[]) a)[0];
				}
			});
			assertArrayEquals(new Object[] { 4 }, list.getPKs(0));
			assertEquals("uva", list.get(3));
		} finally {
			list.close();
		}
	}
}
