/*
 * Knowledge category store that loads the whole category tree from a fixed URL.
 */
package com.talvidor.crmv.store;

import com.talvidor.crmv.util.UrlUtil;

public class KnowledgeKindStore extends TreeStore {

	public KnowledgeKindStore() {
		super("knowledgeKind", UrlUtil.getUrl("knowledgeKindAll"));
	}

}
