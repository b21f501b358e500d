/*
 * Wraps an image upload result: the response code lives on the nested UploadSingleImage, whose
 * Data gives PictureUrl.
 */
package com.galdalin.user.model;

public class UploadSingleImageResponse {
    public UploadSingleImage UploadSingleImage;

    public class UploadSingleImage extends DefaultResponse {
        public PictureData Data;
    }

    public class PictureData {
        public String PictureUrl;
    }
}
