/*
 * Lists the value kinds a JSON field can be parsed as.
 */
package com.talvidor.crmv.helper

enum class ParseType {
    STRING,
    INT,
    DOUBLE,
    BOOLEAN,
    JSON_OBJECT,
    JSON_ARRAY,
    ANY
}
