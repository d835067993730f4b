package br.com.meldaria.skw.environment.utils;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Versão do sistema, no formato major.minor[.release][b build] ou
 * desenvolvimento[b build].
 */

public class SkwVersion implements Comparable<SkwVersion> {

	public static final int MENOR = -1;
	public static final int IGUAL = 0;
	public static final int MAIOR = 1;

	/** Padrão das versões de desenvolvimento (trunk), com build opcional. */
	private static final Pattern pattDesenvolvimento = Pattern
			.compile("(?:desenvolvimento|trunk)(?:b(\\d+))?");

	private boolean desenvolvimento;

	private int major;
	private int minor;
	private Integer release;
	private Integer build;

	/**
	 * Both patterns use find, not a full match. The development pattern is tried first, so any
	 * text containing "trunk" or "desenvolvimento" is a development version. For example,
	 * "3.18.18b10" gives major 3, minor 18, release 18, build 10; "3.20" leaves release and build
	 * null.
	 */
	public SkwVersion(String rawVersion) {
		// Testa o padrão trunk
		Matcher matchTrunk = pattDesenvolvimento.matcher(rawVersion);

		// Development versions keep major and minor at 0 and release null.
		if (matchTrunk.find()) {
			this.build = this.parseValue(matchTrunk.group(1));
			this.desenvolvimento = true;
			return;
		}

		// Testa se é um padrão de release
		Pattern regex = Pattern.compile("(\\d+)\\.(\\d+)(?:\\.(\\d+))?(?:b(\\d+)?)?");
		Matcher matcher = regex.matcher(rawVersion);
		if (matcher.find()) {
			this.major = this.parseValue(matcher.group(1));
			this.minor = this.parseValue(matcher.group(2));
			this.release = this.parseValue(matcher.group(3));
			this.build = this.parseValue(matcher.group(4));
			return;
		}

		StringBuilder errMsg = new StringBuilder();
		errMsg.append("Argumento informado não é uma versão do sistema: '");
		errMsg.append(rawVersion);
		errMsg.append("'!");
		throw new IllegalArgumentException(errMsg.toString());
	}

	public SkwVersion(String rawVersion, VersionPattern versionPattern) {
		this(rawVersion);
	}

	public Integer parseValue(String value) {
		if (value == null) {
			return null;
		}

		// The groups hold digits only, so this fails only when the value is beyond int range.
		return new Integer(value);
	}

	/**
	 * A missing release counts as a release, but release 0 does not: 3.10.0b1 gives false and
	 * 3.10.1b1 gives true.
	 */
	public boolean isRelease() {
		if (this.isDesenvolvimento()) {
			return false;
		}

		if (this.release == null) {
			return true;
		}

		if (this.release > 0) {
			return true;
		}

		return false;
	}

	public int getMajor() {
		return this.major;
	}

	public int getMinor() {
		return this.minor;
	}

	public Integer getRelease() {
		return this.release;
	}

	public Integer getBuild() {
		return this.build;
	}

	/**
	 * Example: "3.9.0b1" gives "3.9".
	 */
	public String getPrefix() {
		if (this.desenvolvimento) {
			return "desenvolvimento";
		} else {
			return this.major + "." + this.minor;
		}
	}

	public String getVersionWithoutBuild() {
		if (this.desenvolvimento) {
			return "desenvolvimento";
		} else {
			StringBuilder v = new StringBuilder();
			v.append(this.major);
			v.append(".");
			v.append(this.minor);

			if (this.release != null) {
				v.append(".");
				v.append(release);
			}

			return v.toString();
		}
	}

	/**
	 * Only major and minor are compared. Any two development versions match, since both hold 0.0.
	 */
	public boolean isSameRelease(SkwVersion skwVersion) {
		if ((this.major == skwVersion.major) && (this.minor == skwVersion.minor)) {
			return true;
		}
		return false;
	}

	public boolean isDesenvolvimento() {
		return this.desenvolvimento;
	}

	/**
	 * Verifica se uma versão é "maior" que a outra. A comparação é baseada no
	 * prefixo, release e build.
	 *
	 * @param o A versão a ser comparada.
	 * @return um valor negativo, se este objeto for "menor" que o objeto informado
	 *         <code>o</code>, 0, se forem iguais e um valor positivo, se este
	 *         objeto for "maior" que o objeto <code>o</code>.
	 *
	 */
	@Override
	public int compareTo(SkwVersion o) {
		// The non-strict comparison; Arrays.sort and other Comparable users get this one.
		return this.compareTo(o, false);
	}

	/**
	 * Verifica se uma versão é "maior" que a outra. A comparação é baseada no
	 * prefixo, release e build.
	 *
	 * @param o A versão a ser comparada.
	 * @param strict Se verdadeiro, versões com padrões diferentes geram
	 *        {@link VersionPatternStrictException}.
	 * @return um valor negativo, se este objeto for "menor" que o objeto informado
	 *         <code>o</code>, 0, se forem iguais e um valor positivo, se este
	 *         objeto for "maior" que o objeto <code>o</code>.
	 *
	 */
	public int compareTo(SkwVersion o, boolean strict) {
		// Verifica se alguma das versões não é desenvolvimento
		if (this.desenvolvimento && !o.desenvolvimento) {
			return MAIOR;
		} else if (!this.desenvolvimento && o.desenvolvimento) {
			return MENOR;
		}

		// Verificas as versões de desenvolvimento
		if (this.desenvolvimento && o.desenvolvimento) {
			if ((build == null) && (o.build == null)) {
				return IGUAL;
			} else if ((this.build != null) && (o.build != null)) {
				return this.compare(this.build, o.build);
			} else if (this.build != null) {
				return MENOR;
			} else {
				return MAIOR;
			}
		}

		// Verifica major
		int comparison = this.compare(this.major, o.major);
		if (comparison != IGUAL) {
			return comparison;
		}

		// Verifica minor
		comparison = this.compare(this.minor, o.minor);
		if (comparison != IGUAL) {
			return comparison;
		}

		// Verifica se algum é release ou não
		if ((this.release == null) ^ (o.release == null)) {
			// Se é para usar o modo estrito
			if (strict) {
				throw new VersionPatternStrictException(this.toString(), o.toString());
			} else {
				if (o.release == null) {
					// A versão sem release é considerada maior
					return MENOR;
				} else {
					return MAIOR;
				}
			}
		}

		// Verifica release
		if (this.release != null) {
			comparison = this.compare(this.release, o.release);
			if (comparison != IGUAL) {
				return comparison;
			}
		}

		// Verifica se algum é bulid ou não
		if ((this.build == null) && (o.build == null)) {
			return IGUAL;
		} else if ((this.build == null) ^ (o.build == null)) {
			// Se é para usar o modo estrito
			if (strict) {
				throw new VersionPatternStrictException(this.toString(), o.toString());
			} else {
				if (this.build == null) {
					// A versão sem build é considerada maior
					return MAIOR;
				} else {
					return MENOR;
				}
			}
		}

		// Verifica build
		return this.compare(this.build, o.build);
	}

	/**
	 * Always returns exactly MENOR, IGUAL or MAIOR.
	 */
	private int compare(int a, int b) {
		if (a < b) {
			return MENOR;
		} else if (a > b) {
			return MAIOR;
		} else {
			return IGUAL;
		}
	}

	@Override
	public String toString() {
		StringBuilder stb = new StringBuilder();
		if (this.desenvolvimento) {
			stb.append("desenvolvimento");
			if (this.build != null) {
				stb.append("b");
				stb.append(this.build);
			}
		} else {
			stb.append(this.major);
			stb.append(".");
			stb.append(this.minor);
			if (this.release != null) {
				stb.append(".");
				stb.append(this.release);
			}
			if (this.build != null) {
				stb.append("b");
				stb.append(this.build);
			}
		}

		return stb.toString();
	}

	@Override
	public int hashCode() {
		// Consistent with equals: toString encodes exactly the fields equals compares.
		return this.toString().hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null)
			return false;
		if (this.getClass() != obj.getClass())
			return false;
		final SkwVersion other = (SkwVersion) obj;
		if (this.isDesenvolvimento() != other.isDesenvolvimento())
			return false;
		if (this.major != other.major)
			return false;
		if (this.minor != other.minor)
			return false;
		if ((this.release == null) ^ (other.release == null))
			return false;
		if ((this.release != null) && (other.release != null)) {
			if (this.release.intValue() != other.release.intValue())
				return false;
		}
		if ((this.build == null) ^ (other.build == null))
			return false;
		if ((this.build != null) && (other.build != null)) {
			if (this.build.intValue() != other.build.intValue())
				return false;
		}
		return true;
	}

	/**
	 * Exceção para o modo estrito de comparação de versões, lançada quando as duas
	 * versões comparadas têm padrões diferentes.
	 */
	public static class VersionPatternStrictException extends RuntimeException {
		private static final long serialVersionUID = -1L;

		public VersionPatternStrictException(String thisVersion, String anotherVersion) {
			super("Você habilitou o modo estrito de comparação de versões e está tentando comparar duas versões com padrões diferentes: '"
					+ thisVersion + "' e '" + anotherVersion + ".");
		}
	}

	/**
	 * Prints 3.18.0, 3.18.18b10, 3.19.10, 3.20, desenvolvimento.
	 */
	public static void main(String[] args) {
		String[] versoes = { "3.19.10", "3.18.0", "desenvolvimento", "3.18.18b10", "3.20" };
		SkwVersion skw[] = new SkwVersion[versoes.length];

		for (int i = 0; i < versoes.length; i++) {
			skw[i] = new SkwVersion(versoes[i]);
		}

		Arrays.sort(skw);

		for (SkwVersion v : skw) {
			System.out.println(v.toString());
		}
	}

}
