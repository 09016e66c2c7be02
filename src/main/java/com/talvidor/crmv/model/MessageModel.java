/*
 * Gson target for a message list response. Each entry carries subject, content, read flag,
 * creation time, related object id and module; fields without getters are still filled by Gson
 * through reflection.
 */
package com.talvidor.crmv.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息列表（notify/list），Gson 解析
 */
public class MessageModel {
    /**
     * Initialized so getData returns an empty list when the response has no data key; Gson
     * replaces it when the key is present.
     */
    private List<DataBean> data = new ArrayList<>();

    public List<DataBean> getData() {
        return data;
    }

    /**
     * 一条消息；整条转回 JSON 后用于打开消息对应的记录
     */
    public static class DataBean {
        private Long id;
        private String subject;
        private String content;
        private boolean isRead;
        private String dateCreated;
        private Long objectId;
        private ModuleBean module;

        public String getSubject() {
            return subject;
        }

        public String getContent() {
            return content;
        }

        public boolean isIsRead() {
            return isRead;
        }

        public String getDateCreated() {
            return dateCreated;
        }
    }

    public static class ModuleBean {
        private String moduleId;
    }
}
