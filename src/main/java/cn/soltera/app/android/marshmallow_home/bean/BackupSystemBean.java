/*
 * Holds one backup record's fields as public values with read accessors. It also tells whether the
 * backup belongs to a place other than the one currently selected.
 */
package cn.soltera.app.android.marshmallow_home.bean;

import cn.soltera.app.android.marshmallow_home.util.LoginUtils;

@SuppressWarnings("ALL")
public class BackupSystemBean {

    public long id; // 备份ID
    public String envKey;  // 区域 key
    public long time; // 备份时间
    public String comment; // 备注
    public int type; // 备份类型
    public String fileMd5; // 备份文件MD5
    public int fileSize; // 备份大小
    public String filePath; // 备份路径
    public String fileUrl; // 备份下载地址
    /**
     * createTime and place are the fields marked for scene backups; other backups may leave them
     * unset.
     */
    public long createTime; // 创建时间（场景备份）
    public PlaceInfoBean place; // 备份所属区域（场景备份）

    public String getComment() {
        return comment;
    }

    public long getId() {
        return id;
    }

    public long getTime() {
        return time;
    }

    public int getType() {
        return type;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public int getFileSize() {
        return fileSize;
    }

    public long getCreateTime() {
        return createTime;
    }

    public PlaceInfoBean getPlace() {
        return place;
    }

    // 由其他区域分享来的备份
    public boolean isFromOtherPlace() {
        // A record without envKey is treated as belonging to the current place; otherwise
        // LoginUtils.isCurrentPlace decides.
        return envKey != null && !LoginUtils.isCurrentPlace(envKey);
    }

    public static class BaseInfo {

    }
}
