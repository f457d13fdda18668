/*
 * Maps four fixed broadcast actions to back, home, save or close; any other action, null included,
 * gives an empty string, since equals is called on the constants.
 */
package com.selravel.office.external;

/**
 * 接收返回结果动作名称
 */
public class KeyActionNames {
    /**
     * 将action名称转化为key名
     */
    public static String toKeyName(String actionName) {
        if ("com.kingsoft.writer.back.key.down".equals(actionName)) {
            return "back";
        } else if ("com.kingsoft.writer.home.key.down".equals(actionName)) {
            return "home";
        } else if ("cn.wps.moffice.file.save".equals(actionName)) {
            return "save";
        } else if ("cn.wps.moffice.file.close".equals(actionName)) {
            return "close";
        } else {
            return "";
        }
    }
}
