/*
 * Loads models for a context; load always returns a new, empty ArrayList.
 */
package com.talvidor.crmv.store;

import android.content.Context;

import com.talvidor.crmv.model.BaseModel;

import java.util.ArrayList;
import java.util.List;

public class BaseDBStore {
	public List<BaseModel> load(Context c){
		return new ArrayList<BaseModel>();
	}
}
