/*
 * Finds the one system EAR in a directory and deletes WildFly deployment marker files.
 * getSystemEar keeps the entries ending in .ear that also match
 * EnvironmentUtil.SYSTEM_EAR_PATTERN. clearWildflyDeploymentFlags acts only on WildFly servers and
 * clears their deployment directory.
 */
package br.com.meldaria.skw.environment.utils;

import br.com.meldaria.skw.environment.servers.Server;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.util.regex.Matcher;

public class ApplicationServerUtil {
    
    /**
     * These are matched with contains, not endsWith, so a name such as app.ear.failed.bak is also
     * picked up.
     */
    private static final String[] wildflyFlagsPart = {".ear.dodeploy", ".ear.failed", ".ear.undeployed"};
    
    public static File getSystemEar(File dir){
        File[] earFileNames = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                if(!name.endsWith(".ear")){
                    return false;
                }
                
                Matcher m = EnvironmentUtil.SYSTEM_EAR_PATTERN.matcher(name);
                return m.find();
            }
        });
        
        // More than one match is treated as an inconsistent installation, and the message lists
        // every matching file on its own line.
        if(earFileNames != null && earFileNames.length > 1){
            StringBuilder stb = new StringBuilder();
            stb.append("Erro interno: O diretório ");
            stb.append(dir.getAbsolutePath());
            stb.append(" contém mais de uma instalação do sistema. Arquivos: ");
            for (int i = 0; i < earFileNames.length; i++) {
                stb.append("\n-> ");
                stb.append(earFileNames[i]);
            }
            
            throw new IllegalStateException(stb.toString());
        }
        
        if(earFileNames != null && earFileNames.length == 1){
            return earFileNames[0];
        }
        
        // Reached when nothing matches, or when listFiles returns null, as it does for a path that
        // is not a readable directory.
        return null;
    }
    
    /**
     * Remove os arquivos de flag de deploy do servidor Wildfly
     */
    public static void clearWildflyDeploymentFlags(Server server) {
        if(server == null){
            return;
        }
        if (server.getType() == Server.ServerType.WildFly) {
            try {
                File[] toDelete = server.getDeploymentDir().listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File file) {
                        for (String flagPart: wildflyFlagsPart) {
                            if (file.getName().contains(flagPart)) {
                                return true;
                            }
                        }
                        
                        return false;
                    }
                });
                
                for (File f : toDelete) {
                    f.delete();
                }
            } catch (Exception e) {
                // Any exception during listing or deletion is printed to stdout and swallowed, so
                // callers go on without knowing whether the flags were removed.
                System.out.println("Erro ao tentar deletar arquivos flags do Wildfly: " + e.getLocalizedMessage());
            }
        }
    }
}
