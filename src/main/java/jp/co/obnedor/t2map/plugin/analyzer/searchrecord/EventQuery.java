/*
 * Holds one event condition (an event type, an optional operator and a key), which SearchService
 * tests against each record's events.
 */
package jp.co.obnedor.t2map.plugin.analyzer.searchrecord;

import java.io.Serializable;

import jp.co.obnedor.t2map.plugin.analyzer.AnalyzeConstants;

public class EventQuery implements Serializable{
	private static final long serialVersionUID = 1L;

	private String type;
	/**
	 * When this is null, SearchService matches the key as a regular expression instead of
	 * comparing numbers.
	 */
	private AnalyzeConstants.Operator assign;
	private String key;

	public EventQuery(){
		
	}
	public EventQuery(String type, AnalyzeConstants.Operator assign, String key){
		setType(type);
		setAssign(assign);
		setKey(key);
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public AnalyzeConstants.Operator getAssign() {
		return assign;
	}
	public void setAssign(AnalyzeConstants.Operator assign) {
		this.assign = assign;
	}
	public String getKey() {
		return key;
	}
	public void setKey(String key) {
		this.key = key;
	}
}
