/*
 * Creates upload and viewer files under a viewerfile folder inside the directory given by the
 * jboss.server.temp.dir property. createSessionFile builds a commons-fileupload DiskFileItem that
 * keeps small contents in memory and spills larger ones to a file in that folder. buildTempFile
 * only produces paths there, and writes bytes into the file when it is given them. Both go through
 * getTempViewerFileDir, which creates the folder on demand.
 */
package com.meldaria.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;

import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.io.IOUtils;

public class SessionFile extends DiskFileItem implements Serializable{
	
    /** Diretório de arquivos temporários utilizado para Exibição de Arquivos utilizados no Viewer */
    private static final String VIEWER_FILE_DIR_NAME = "viewerfile";

    /** Tamanho Máximo de um Arquivo em MemóriaRam */
    private static final int MAX_FILE_SIZE = 10 * 1024;

	/**
	 * Only stored and read back; nothing in this class acts on it.
	 */
	private boolean canSendViaEmail;

    private SessionFile(String fieldName, String contentType, boolean isFormField, String fileName, int sizeThreshold, File repository) throws IOException {
    	super(fieldName, contentType, isFormField, fileName, sizeThreshold, repository);
    }
	
    public void setCanSendViaEmail(boolean canSendViaEmail) throws Exception {
    	this.canSendViaEmail = canSendViaEmail;
	}
    
    public boolean isCanSendViaEmail(){
    	return this.canSendViaEmail;
    }
    
	
    public static SessionFile createSessionFile(String fileName, String contentType, byte[] bytes) throws IOException {
        // MAX_FILE_SIZE, 10 * 1024 = 10240 bytes, is the DiskFileItem size threshold: contents up
        // to it stay in memory, and larger ones go to a file in the viewer folder.
        SessionFile file = new SessionFile(null, contentType, false, fileName, MAX_FILE_SIZE, getTempViewerFileDir());
        // With null bytes the item comes back empty, ready for an upload parser to write into;
        // SessionFileItemFactory calls it this way.
        if(bytes != null){
            OutputStream output = null;
            try{
                output = file.getOutputStream();
                output.write(bytes);
                output.flush(); 
            }finally{
                // Closed in finally so the stream is released even when write or flush throws.
                if(output != null){
                    output.close();
                }
            }
        }
        return file;
    }
    
    
    /**
     * Cria um arquivo temporário não explícito com o conteúdo passado.
     */
    public static File buildTempFile(byte[] content, String extension) throws Exception {
        File f = buildTempFile(extension);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(f);
            IOUtils.write(content, fos);
            fos.flush();
        } finally {
            if(fos != null){
                fos.close();
            }
        }
        return f;
    }
    
    public static File buildTempFile() throws Exception {
        return buildTempFile(null);
    }

    /**
     * Builds only the File path, and nothing exists on disk until something writes to it. With
     * extension pdf the name is the next id plus .pdf; with null it has no suffix.
     */
    public static File buildTempFile(String extension) throws Exception {
        final File dir = getTempViewerFileDir();        
        String fileName = UIDGenerator.getNextID();
        if(extension != null) {
            fileName += "." + extension;
        }
        return new File(dir.getCanonicalPath(), fileName);
    }

    /**
     * Caminho para o Diretório Temporário que armazena os arquivos utilizados para Visualizações no Viewer.
     * @return Diretório Temporário para Armazenamento temporário de Visualização no Viewer.
     */
    public static File getTempViewerFileDir() {
        final String jbossTempDir = System.getProperty("jboss.server.temp.dir");
        final File tempFolder = new File(jbossTempDir + File.separator + VIEWER_FILE_DIR_NAME);
        // mkdir makes only the last folder, so the server temporary directory itself must already
        // exist.
        if(!tempFolder.exists()) {
            tempFolder.mkdir();
        }
        return tempFolder;
    }

    
    public static interface MimeType {
        String PDF = "application/pdf";
        String JRXML = "application/jrxml";
        String TXT = "text/plain";
        String BIN = "application/octet-stream";
        String ZIP = "application/zip";
    }

}
