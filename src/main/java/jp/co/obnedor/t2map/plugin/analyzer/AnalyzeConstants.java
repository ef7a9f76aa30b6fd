/*
 * Holds comparison and query operators with display names read from resources, plus compare
 * overloads that test two numbers with an Operator. Each overload reduces its pair to a compareTo
 * sign, which one switch maps to a boolean.
 */
package jp.co.obnedor.t2map.plugin.analyzer;

import jp.co.obnedor.t2map.T2Map;
import jp.co.obnedor.t2map.plugin.PluginResourceManager;

public class AnalyzeConstants {

	/** リソースマネージャ */
	private static PluginResourceManager rmgr = PluginResourceManager
			.getManager(AnalyzeConstants.class, T2Map.LOCALE);

	private AnalyzeConstants() {
	}

	public static boolean compare(Operator o, short s1, short s2) {

		return compare(o, Short.valueOf(s1).compareTo(Short.valueOf(s2)));
	}

	public static boolean compare(Operator o, int i1, int i2) {

		return compare(o, Integer.valueOf(i1).compareTo(Integer.valueOf(i2)));
	}

	public static boolean compare(Operator o, long l1, long l2) {

		return compare(o, Long.valueOf(l1).compareTo(Long.valueOf(l2)));
	}

	public static boolean compare(Operator o, float f1, float f2) {

		// Float.compare and Double.compare order NaN above every value and equal to itself, and
		// -0.0 below 0.0, so EQ is true for two NaNs.
		return compare(o, Float.compare(f1, f2));
	}

	public static boolean compare(Operator o, double d1, double d2) {

		return compare(o, Double.compare(d1, d2));
	}

	private static boolean compare(Operator o, int compare) {

		boolean b = false;

		// Only the sign of compare matters; for example, compare(LE, 3, 5) gets a negative value
		// and returns true.
		switch (o) {
		case EQ:
			b = compare == 0;
			break;
		case LE:
			b = compare <= 0;
			break;
		case LT:
			b = compare < 0;
			break;
		case GE:
			b = compare >= 0;
			break;
		case GT:
			b = compare > 0;
			break;
		}

		return b;
	}

	public enum Operator {

		EQ(rmgr.getString("operator.eq.name")),
		LE(rmgr.getString("operator.le.name")),
		LT(rmgr.getString("operator.lt.name")),
		GE(rmgr.getString("operator.ge.name")),
		GT(rmgr.getString("operator.gt.name"));

		private String name;

		Operator(String name) {

			this.name = name;
		}

		/**
		 * Returns the name read from resources rather than the constant name.
		 */
		public String toString() {

			return name;
		}
	}

	public enum Query {

		AND(rmgr.getString("query.and.name")),
		OR(rmgr.getString("query.or.name")),
		NOT(rmgr.getString("query.not.name"));

		private String name;

		Query(String name) {

			this.name = name;
		}

		public String toString() {

			return name;
		}
	}
}
