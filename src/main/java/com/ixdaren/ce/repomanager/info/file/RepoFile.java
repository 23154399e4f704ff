package com.ixdaren.ce.repomanager.info.file;

import com.ixdaren.ce.repomanager.info.AnyInfo;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * A file of the repository that an info has read.
 */
public interface RepoFile {

    static String md5Hash(String content) {
        return DigestUtils.md5Hex(content);
    }

    AnyInfo getOwner();

    String getPath();

    String getContent();

    String getMd5Hash();
}
