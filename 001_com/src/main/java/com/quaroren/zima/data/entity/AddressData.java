package com.quaroren.zima.data.entity;

import java.util.List;

public class AddressData {

	private List<ResultsBean> results;

	private String status;

	public List<ResultsBean> getResults() {
		return results;
	}

	public String getStatus() {
		return status;
	}

	public static class ResultsBean {

		private String formatted_address;

		public String getFormatted_address() {
			return formatted_address;
		}
	}
}
