/*
 * Maps each of the twelve keypad keys to the one-character DTMF string that getDtmf returns.
 */
package jp.garvafen.applabo.sipapptest.corneractivity;

/**
 * テンキーの種別と、送信するDTMF文字
 */
public enum KeypadType {
	zero("0"), one("1"), two("2"), three("3"), four("4"),
	five("5"), six("6"), seven("7"), eight("8"), nine("9"),
	sharp("#"), asterisk("*");

	private final String dtmf;

	KeypadType(String dtmf) {
		this.dtmf = dtmf;
	}

	public String getDtmf() {
		return dtmf;
	}
}
