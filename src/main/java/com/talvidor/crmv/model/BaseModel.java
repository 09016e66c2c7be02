package com.talvidor.crmv.model;

/**
 * 本地数据模型基类
 */
public class BaseModel {
}
