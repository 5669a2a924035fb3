/*
 * Wraps a StringBuilder with wiki-markup helpers. Every method returns the same instance so calls
 * chain, and appending the builder to itself does nothing.
 */
package com.mileren.framework.change.reporter;

public class WikiStringBuilder {

	private final StringBuilder builder = new StringBuilder();

	/**
	 * Null strings are skipped rather than written out as "null".
	 */
	public WikiStringBuilder append(String string) {
		if (string != null)
			builder.append(string);
		return this;
	}

	// Appending this builder to itself is a no-op, so calls that already wrote into it can be chained.
	public WikiStringBuilder append(WikiStringBuilder builder) {
		if (builder != this)
			append(builder.toString());
		return this;
	}

	/**
	 * The Java literal is two backslashes plus a newline, which is the wiki's forced line break.
	 */
	public WikiStringBuilder appendLineBreak() {
		append("\\\\\n");
		return this;
	}

	/**
	 * Writes straight to the StringBuilder, so a null text or link appears as "null", unlike with
	 * append(String).
	 */
	public WikiStringBuilder appendLink(String text, String link) {
		builder.append("[").append(text).append("|").append(link).append("]");
		return this;
	}

	public WikiStringBuilder appendInclusion(String pageName) {
		builder.append("{include:").append(pageName).append("}");
		return this;
	}

	/**
	 * Only the first occurrence is replaced. When the template is absent, indexOf gives -1 and the
	 * buffer is left untouched.
	 */
	public WikiStringBuilder replaceTemplate(String template, String value) {
		final int startIndex = builder.indexOf(template);
		final int endIndex = startIndex + template.length();
		if (startIndex != -1)
			builder.replace(startIndex, endIndex, value);
		return this;
	}

	@Override
	public String toString() {
		return builder.toString();
	}
}
