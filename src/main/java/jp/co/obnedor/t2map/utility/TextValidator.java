package jp.co.obnedor.t2map.utility;

import java.awt.Color;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.regex.PatternSyntaxException;

import javax.swing.text.JTextComponent;

import jp.co.obnedor.t2map.plugin.analyzer.DatasetList;
import jp.co.obnedor.t2map.time.utility.ISO8601Exception;
import jp.co.obnedor.t2map.time.utility.JulianGregorianDate;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *
 * <p><code>TextValidator</code>プラグインの設定画面のテキストコンポーネント妥当性検証クラスです.</p>
 *
 */
public abstract class TextValidator {
	/**
	 * OK is painted on every pass as well as NG, so a field that was red goes back to white once
	 * it validates.
	 */
	private static Log log = LogFactory.getLog(DatasetList.class);
	public static final Color OK = Color.WHITE; // 正常認識色
	public static final Color NG = Color.RED; // 異常認識色

	private JTextComponent component; // 対象のテキストコンポーネント
	private String pattern; // フォーマット文字列
	private Format format; // フォーマット解析結果
	private boolean required; // 必須テキスト

	/**
	 * テキストコンポーネントと書式パターンを指定して初期化します.
	 *
	 * @param component 対象のテキストコンポーネント
	 * @param pattern 書式パターン文字列
	 * @param required true:必須入力 false:無くてもよい
	 */
	protected TextValidator(JTextComponent component, String pattern, boolean required) {
		this.component = component;
		this.pattern = pattern;
		this.required = required;
		// This runs inside the base constructor, before subclass fields such as NUMBER's min and
		// max are assigned, so an override may use only its pattern argument.
		format = createFormat(pattern);
	}

	/**
	 * 書式パターン文字列から書式オブジェクトを生成します.
	 *
	 * @param pattern 書式パターン文字列
	 * @return 書式オブジェクト
	 */
	protected Format createFormat(String pattern) {
		return null;
	}

	/**
	 * 対象のテキストコンポーネントを返します.
	 *
	 * @return 対象のテキストコンポーネント
	 */
	protected JTextComponent getComponent() {
		return component;
	}

	/**
	 * 対象のテキストコンポーネントの書式パターン文字列を返します.
	 *
	 * @return 対象のテキストコンポーネントの書式パターン文字列
	 */
	protected String getPattern() {
		return pattern;
	}

	/**
	 * 対象のテキストコンポーネントの書式パターンオブジェクトを返します.
	 *
	 * @return 対象のテキストコンポーネントの書式パターンオブジェクト
	 */
	protected Format getFormat() {
		return format;
	}

	/**
	 * 必須テキストかどうかを返します.
	 *
	 * @return true:必須テキスト false:別にいらない
	 */
	protected boolean isRequierd() {
		return required;
	}

	/**
	 * 対象テキストが妥当かどうか評価します.
	 *
	 * <ul>
	 * <li>書式パターンオブジェクトが設定されている場合は、形式が正しいか評価します.</li>
	 * <li>サブクラスの評価処理を行います</li>
	 * </ul>
	 *
	 * @return true:正常 false:異常
	 */
	public boolean validate() {
		boolean valid = true;
		String text = getComponent().getText();

		// Whitespace-only text counts as empty. Format and subclass checks are then skipped, and
		// the result depends only on the required flag.
		if (text != null && text.trim().length() > 0) {

			Format formatter = getFormat();
			// 書式パターンが設定されている場合は全体テキストを解析
			if (formatter != null) {
				try {
					// Format.parseObject(String) needs only the leading part of the text to parse.
					// Trailing characters are therefore left for the subclass check to reject.
					formatter.parseObject(text);
				} catch (ParseException e) {
					valid = false;
					log.debug(text + "invalid value.", e);
				}
			}

			// サブクラスの評価
			if (valid)
				valid = validate(text);
		} else
			valid = !isRequierd();

		// テキストボックスの色を設定
		getComponent().setBackground(valid ? OK : NG);

		return valid;
	}

	/**
	 * サブクラスの独自チェックを実装します.
	 *
	 * @param text 対象テキスト
	 * @return true:正常 false:異常
	 */
	protected boolean validate(String text) {
		return true;
	}

	/**
	 * 複数のテキストコンポーネントの評価を行います.
	 *
	 * @param list 評価対象のテキストコンポーネントリスト
	 * @return true:正常 false:異常
	 */
	public static boolean validate(List<TextValidator> list) {
		return validate(list.toArray(new TextValidator[]{}));
	}

	/**
	 * 複数のテキストコンポーネントの評価を行います.
	 *
	 * @param list 評価対象のテキストコンポーネントリスト
	 * @return true:正常 false:異常
	 */
	public static boolean validate(TextValidator[] list) {
		boolean valid = true;
		for (TextValidator validator : list)
			valid &= validator.validate();
		return valid;
	}

	/**
	 *
	 * <code>DateString</code> 用テキストコンポーネント妥当性検証クラスです.
	 *
	 */
	public static class DATE extends TextValidator {

		/**
		 * テキストコンポーネントと書式パターンを指定して初期化します.
		 *
		 * @param component 対象のテキストコンポーネント
		 * @param pattern 書式パターン文字列
		 */
		public DATE(JTextComponent component, String pattern) {
			this(component, pattern, false);
		}

		/**
		 * テキストコンポーネントと書式パターンを指定して初期化します.
		 *
		 * @param component 対象のテキストコンポーネント
		 * @param pattern 書式パターン文字列
		 * @param required true:必須入力 false:無くてもよい
		 */
		public DATE(JTextComponent component, String pattern, boolean required) {
			super(component, pattern, required);
		}

		/**
		 * 書式パターン文字列から書式オブジェクトを生成します.
		 *
		 */
		@Override
		protected Format createFormat(String pattern) {
			return new SimpleDateFormat(pattern);
		}

		/**
		 * 対象テキストが妥当かどうか評価します.
		 *
		 * 対象テキストを JulianGregorianDate.toJulian で変換し、
		 * 例外の有無により評価します.
		 *
		 * @return true:正常 false:異常
		 */
		@Override
		protected boolean validate(String text) {
			// DATE text must pass both the SimpleDateFormat pattern and
			// JulianGregorianDate.toJulian. Passing only one of them is not enough.
			boolean valid = false;

			try {
				JulianGregorianDate.toJulian(text);
				valid = true;
			} catch (ISO8601Exception e) {
				log.debug(text + ":" + e.getMessage());
			}

			return valid;
		}
	}

	/**
	 *
	 * 数値のテキストコンポーネント妥当性検証クラスです.
	 *
	 */
	public static class NUMBER extends TextValidator {

		/** 最小値 */
		private Number min;
		/** 最大値 */
		private Number max;

		/**
		 * テキストコンポーネントと書式パターンを指定して初期化します.
		 *
		 * @param component 対象のテキストコンポーネント
		 * @param pattern 書式パターン文字列
		 */
		public NUMBER(JTextComponent component, String pattern) {
			this(component, pattern, false);
		}

		/**
		 * テキストコンポーネントと書式パターンを指定して初期化します.
		 *
		 * @param component 対象のテキストコンポーネント
		 * @param pattern 書式パターン文字列
		 * @param required true:必須入力 false:無くてもよい
		 */
		public NUMBER(JTextComponent component, String pattern, boolean required) {
			super(component, pattern, required);
		}

		/**
		 * テキストコンポーネントと書式パターンを指定して初期化します.
		 *
		 * @param component 対象のテキストコンポーネント
		 * @param pattern 書式パターン
		 * @param min 最小値
		 * @param max 最大値
		 */
		public NUMBER(JTextComponent component, String pattern, Number min, Number max) {
			this(component, pattern, false, min, max);
		}

		/**
		 * テキストコンポーネントと書式パターンを指定して初期化します.
		 *
		 * @param component 対象のテキストコンポーネント
		 * @param pattern 書式パターン
		 * @param required true:必須入力 false:無くてもよい
		 * @param min 最小値
		 * @param max 最大値
		 */
		public NUMBER(JTextComponent component, String pattern, boolean required, Number min, Number max) {
			this(component, pattern, required);
			this.min = min;
			this.max = max;
		}

		@Override
		protected Format createFormat(String pattern) {
			return new DecimalFormat(pattern);
		}

		/**
		 * @see jp.co.obnedor.t2map.utility.TextValidator.DATE#validate(java.lang.String)
		 */
		@Override
		protected boolean validate(String text) {
			boolean valid = true;

			try {
				// Double.parseDouble ignores leading and trailing whitespace. A parse failure is
				// caught below and counts as invalid.
				double number = Double.parseDouble(text);
				// Both bounds are inclusive and each is optional. With min 0 and max 10, "0" and
				// "10" pass and "10.5" fails.
				if (min != null)
					valid &= min.doubleValue() <= number;
				if (max != null)
					valid &= number <= max.doubleValue();
			} catch (Exception e) {
				valid = false;
			}

			return valid;
		}
	}

	/**
	 *
	 * 正規表現のテキストコンポーネント妥当性検証クラスです.
	 *
	 */
	public static class REGEX extends TextValidator {

		/**
		 * テキストコンポーネントと書式パターンを指定して初期化します.
		 *
		 * @param component 対象のテキストコンポーネント
		 * @param pattern 書式パターン
		 */
		public REGEX(JTextComponent component, String pattern) {
			this(component, pattern, false);
		}

		/**
		 * テキストコンポーネントと書式パターンを変数を指定して初期化します.
		 *
		 * @param component 対象のテキストコンポーネント
		 * @param pattern 書式パターン
		 * @param required true:必須入力 false:無くてもよい
		 */
		public REGEX(JTextComponent component, String pattern, boolean required) {
			super(component, pattern, required);
		}

		/**
		 * テキストとパターンマッチングを行います.
		 */
		@Override
		protected boolean validate(String text) {
			boolean valid = false;

			try {
				// The pattern is used only here and must match the whole text. REGEX builds no
				// Format, so the base format check is skipped.
				valid = text.matches(getPattern());
			} catch (PatternSyntaxException e) {
				log.warn(e, e);
			}

			return valid;
		}
	}

	/**
	 *
	 * テキストコンポーネント. 必須入力チェック
	 *
	 */
	public static class REQUIRED extends TextValidator {

		/**
		 * テキストコンポーネントを指定して初期化します.
		 *
		 * @param component 対象のテキストコンポーネント
		 */
		public REQUIRED(JTextComponent component) {
			// With no pattern and no subclass check, any non-blank text passes.
			super(component, null, true);
		}
	}

	/**
	 *
	 * テキストコンポーネント. 入力文字数チェック
	 *
	 */
	public static class LENGTH extends TextValidator {

		private int length;

		/**
		 * テキストコンポーネントを指定して初期化します.
		 *
		 * @param component 対象のテキストコンポーネント
		 * @param length 最大文字数
		 */
		public LENGTH(JTextComponent component, int length) {
			this(component, false, length);
		}

		/**
		 * テキストコンポーネントを指定して初期化します.
		 *
		 * @param component 対象のテキストコンポーネント
		 * @param required true:必須入力 false:無くてもよい
		 * @param length 最大文字数
		 */
		public LENGTH(JTextComponent component, boolean required, int length) {
			super(component, null, required);
			this.length = length;
		}

		/**
		 * テキストの文字数が最大文字数以下かどうか評価します.
		 */
		@Override
		protected boolean validate(String text) {
			// The limit counts UTF-16 chars, spaces included. With length 5, "abcde" passes and
			// "abcdef" fails.
			if(text.length() <= length){
				return true;
			} else{
				return false;
			}
		}
	}
}
