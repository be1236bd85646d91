/*
 * Bundles a list of Operator and a list of WorkUnit objects in public fields.
 */
package com.quaroren.zima.data.entity;

import java.util.List;

public class CentraRet {

	public List<Operator> operators;
	
	public List<WorkUnit> workunits;
}
