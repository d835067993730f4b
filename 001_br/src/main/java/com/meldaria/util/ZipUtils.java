package com.meldaria.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

    /**
     * Only the initial capacity of the in-memory output; ByteArrayOutputStream grows as needed.
     */
    private static final int BUFF_SIZE = 1024;

    public static void main(String[] args) throws Exception {
        Map map = new HashMap<>();
        map.put("/teste/arq1.txt", "conteudo do arquivo 1".getBytes());
        map.put("/teste/pasta2/arq2.txt", "conteudo do arquivo 2".getBytes());
        map.put("/teste/pasta2/pasta3/arq3.txt", "conteudo do arquivo 3".getBytes());

        // Writes to a fixed local path that must already exist as a directory.
        FileOutputStream fos = new FileOutputStream(new File("d:/temp/teste.zip"));
        fos.write(zip(map));
        fos.flush();
        fos.close();
    }

    /**
     * Compacta em memória as entradas informadas
     *
     * @param entriesNamesAndContents Mapa com os nomes das entradas e seus conteúdos
     */
    public static byte[] zip(Map<String, byte[]> entriesNamesAndContents) throws Exception {
        // Entries are written in the map's iteration order, which a HashMap does not fix. An empty
        // map gives an archive with no entries.
        ByteArrayOutputStream byteArray = new ByteArrayOutputStream(BUFF_SIZE);
        ZipOutputStream zos = new ZipOutputStream(byteArray);

        Iterator<Map.Entry<String, byte[]>> mapIte = entriesNamesAndContents.entrySet().iterator();
        while (mapIte.hasNext()) {
            Map.Entry<String, byte[]> entry = mapIte.next();
            zos.putNextEntry(new ZipEntry(entry.getKey()));
            zos.write(entry.getValue());
            zos.flush();
            zos.closeEntry();
        }
        // Closing the ZipOutputStream writes the central directory. toByteArray must come after
        // it, or the bytes are not a complete archive.
        zos.close();

        return byteArray.toByteArray();
    }

    /**
     * Compacta um único arquivo
     */
    public static byte[] zip(String entryName, byte[] content) throws IOException {
        ByteArrayOutputStream byteArray = new ByteArrayOutputStream(BUFF_SIZE);
        ZipOutputStream zos = new ZipOutputStream(byteArray);
        zos.putNextEntry(new ZipEntry(entryName));
        zos.write(content);
        zos.flush();
        zos.closeEntry();
        // Same ordering as above: close before toByteArray.
        zos.close();

        return byteArray.toByteArray();
    }

    /**
     * Compacta um diretório em um arquivo zip
     *
     * @param dir         Diretório a ser compactado
     * @param zipFilePath Caminho completo do arquivo zip de saída
     * @param includeRoot Se verdadeiro inclui o próprio diretório raiz como pasta do zip se não
     *                    inclui apenas o seu conteúdo. Exemplo: temos dir=/teste e a sua estrutura
     *                    como []/teste/pasta1/arq1.txt se includeRoot=true o zip resultante seria:
     *                    []/teste/pasta1/arq1.txt se false seria []/pasta1/arq1.txt
     */
    public static void zipDirectory(File dir, String zipFilePath, boolean includeRoot) throws IOException {
        byte[] buffer = new byte[2048];

        List<String> fileNames = recListFiles(dir);
        // Directories are listed, but only regular files get an entry, so empty directories do not
        // appear in the archive.
        fileNames.add(dir.getAbsolutePath()); // inclui o próprio diretório na lista

        int offset;
        if (includeRoot) {
            // Example: dir=/a/teste gives offset 3, so "/a/teste/p/x.txt" becomes "teste/p/x.txt".
            // dir must have a parent here; getParent returns null for a filesystem root.
            offset = dir.getAbsoluteFile().getParent().length() + 1;
        } else {
            // Example: dir=/a/teste gives offset 9, so the same file becomes "p/x.txt".
            offset = dir.getAbsolutePath().length() + 1;
            // The root path is shorter than offset here, so substring(offset) would fail on it.
            fileNames.remove(dir.getAbsolutePath());
        }

        FileOutputStream fos = null;
        ZipOutputStream zos = null;
        InputStream in = null;
        try {
            fos = new FileOutputStream(zipFilePath);
            zos = new ZipOutputStream(fos);

            for (String fileName : fileNames) {
                String normalizedFileName = fileName.substring(offset).replace('\\', '/');

                boolean isFile = new File(fileName).isFile();
                if (isFile) {
                    ZipEntry ze = new ZipEntry(normalizedFileName);
                    zos.putNextEntry(ze);

                    in = new FileInputStream(fileName);
                    int len;
                    while ((len = in.read(buffer)) > 0) {
                        zos.write(buffer, 0, len);
                    }

                    in.close();
                }

                zos.flush();
                zos.closeEntry();
            }
        } finally {
            if (in != null) {
                in.close();
            }
            if (zos != null) {
                zos.close();
            }
            if (fos != null) {
                fos.close();
            }
        }

        zos.flush();
        zos.close();
        fos.close();
    }

    /**
     * An unreadable directory (null from listFiles) contributes no children. Paths are added
     * depth-first, each parent before its children.
     */
    private static void recursiveFileFind(File dir, List<String> fileList) {
        File[] list = dir.listFiles();
        if (list == null) {
            return;
        }
        for (File file : list) {
            fileList.add(file.getAbsolutePath());
            if (file.isDirectory()) {
                recursiveFileFind(file, fileList);
            }
        }
    }

    private static List<String> recListFiles(File dir) {
        List<String> list = new ArrayList<>();
        recursiveFileFind(dir, list);
        return list;
    }

    /**
     * Copies the stream until read returns 0 or -1. The caller still owns entryInputStream and
     * zos; neither is closed here.
     */
    public static void putZipEntry(ZipOutputStream zos, String entryName, InputStream entryInputStream) throws Exception {
        zos.putNextEntry(new ZipEntry(entryName));

        byte[] buff = new byte[BUFF_SIZE];
        int length;
        while ((length = entryInputStream.read(buff)) > 0) {
            zos.write(buff, 0, length);
        }

        zos.closeEntry();
    }

    /**
     * @param zos  ZipOutputStream onde será colocado o arquivo ou diretório
     * @param file Arquivo ou diretório a ser colocado no ZipOutputStream
     */
    public static void putZipEntry(ZipOutputStream zos, File file) throws Exception {
        putZipEntry(zos, file, null);
    }

    /**
     * Entry names nest as prefix/name; each directory passes its own entry name as the children's
     * prefix, e.g. "a/b/c.txt". Directories get no entry of their own, and an unreadable directory
     * (null from listFiles) is skipped.
     */
    public static void putZipEntry(ZipOutputStream zos, File file, String prefix) throws Exception {
        FileInputStream fis = null;
        try {
            String entryName = null;
            if (prefix == null) {
                entryName = file.getName();
            } else {
                entryName = new StringBuilder().append(prefix).append("/").append(file.getName()).toString();
            }

            if (file.isFile()) {
                fis = new FileInputStream(file);

                putZipEntry(zos, entryName, fis);

                fis.close();
            } else if (file.isDirectory()) {
                File[] children = file.listFiles();
                if (children != null) {
                    for (File child : children) {
                        putZipEntry(zos, child, entryName);
                    }
                }
            }

        } finally {
            if (fis != null) {
                fis.close();
            }
        }
    }

}
