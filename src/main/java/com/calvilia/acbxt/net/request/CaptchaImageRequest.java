/*
 * Fetches the image captcha from /captchaimage as a Bitmap through the shared YdwsApi proxy,
 * sending no parameters.
 */
package com.calvilia.acbxt.net.request;

import android.content.Context;
import android.graphics.Bitmap;

import com.calvilia.acbxt.net.HttpRequest;
import com.calvilia.acbxt.net.YdwsApiManager;

/**
 * 图片验证码
 */
public class CaptchaImageRequest extends HttpRequest<Bitmap> {

	public CaptchaImageRequest(Context context) {
		super(context);
	}

	@Override
	protected Bitmap onApi() throws Exception {
		return YdwsApiManager.getApi(context).imageCaptcha();
	}

}
