/*
 * Splits Alipay's raw result on ";" and takes the text inside key={...} for resultStatus and
 * result. Other items such as memo are ignored, and a null input leaves both getters returning
 * null.
 */
package com.alipay;

/**
 * 支付宝的支付结果：resultStatus={..};memo={..};result={..}
 */
public class PayResult {
	private String resultStatus;
	private String result;

	public PayResult(String rawResult) {
		if (rawResult == null) {
			return;
		}
		for (String item : rawResult.split(";")) {
			// resultStatus is tested first because it also starts with "result"; swapping the
			// checks would send it to the result field.
			if (item.startsWith("resultStatus")) {
				resultStatus = value(item, "resultStatus");
			} else if (item.startsWith("result")) {
				result = value(item, "result");
			}
		}
	}

	private String value(String item, String key) {
		String prefix = key + "={";
		// Takes the text from after "key={" up to the last "}" of the item, e.g.
		// "resultStatus={9000}" gives "9000".
		return item.substring(item.indexOf(prefix) + prefix.length(), item.lastIndexOf("}"));
	}

	/** 9000成功，8000确认中，其他失败 */
	public String getResultStatus() {
		return resultStatus;
	}

	public String getResult() {
		return result;
	}
}
