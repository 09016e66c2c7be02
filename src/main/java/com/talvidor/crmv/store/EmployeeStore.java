/*
 * Employee list store grouped by department name.
 */
package com.talvidor.crmv.store;

public class EmployeeStore extends BaseStore {

	public EmployeeStore( ) {
		super("employee");
	}

	@Override
	public String groupBy() {
		// A non-null group field makes load send isPaging=false, has doGroup build department
		// sections, and turns paging off.
		return "dept.name";
	}

}
