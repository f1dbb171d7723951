package com.caltanix.sdk.internal.file;

import org.apache.http.entity.mime.MultipartEntity;

/**
 * The multipart body of a FileUploadRequest: the caller adds its fields and files as parts
 * (addPart); the request writes it out with its content type and boundary.
 */
public class FileUploadEntity extends MultipartEntity {
}
