/*
 * Finds the one system EAR archive in a directory by filtering file names on the .ear suffix and
 * EnvironmentUtil.SYSTEM_EAR_PATTERN.
 */
package br.com.meldaria.skw.environment.utils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Matcher;

public class ApplicationServerUtil {
	public static File getSystemEar(File dir) {
		File[] earFileNames = dir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				if (!name.endsWith(".ear")) {
					return false;
				}
				// find() accepts a pattern match anywhere in the name; it does not require the
				// whole name to match.
				Matcher m = EnvironmentUtil.SYSTEM_EAR_PATTERN.matcher(name);
				return m.find();
			}
		});

		// listFiles returns null when dir is not a readable directory, so that case and zero
		// matches both return null; two or more matches throw.
		if (earFileNames != null && earFileNames.length > 1) {
			StringBuilder stb = new StringBuilder();
			stb.append("Erro interno: O diretório ");
			stb.append(dir.getAbsolutePath());
			stb.append(" contém mais de uma instalação do sistema. Arquivos: ");
			for (int i = 0; i < earFileNames.length; i++) {
				stb.append("\n-> ");
				stb.append(earFileNames[i]);
			}
			throw new IllegalStateException(stb.toString());
		} else if (earFileNames != null && earFileNames.length == 1) {
			return earFileNames[0];
		}

		return null;
	}

}
