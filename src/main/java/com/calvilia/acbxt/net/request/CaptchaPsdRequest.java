/*
 * Fetches the captcha from /captchapsd as a Bitmap through the shared YdwsApi proxy, sending no
 * parameters.
 */
package com.calvilia.acbxt.net.request;

import android.content.Context;
import android.graphics.Bitmap;

import com.calvilia.acbxt.net.HttpRequest;
import com.calvilia.acbxt.net.YdwsApiManager;

/**
 * 验证码
 */
public class CaptchaPsdRequest extends HttpRequest<Bitmap> {

	public CaptchaPsdRequest(Context context) {
		super(context);
	}

	@Override
	protected Bitmap onApi() throws Exception {
		return YdwsApiManager.getApi(context).psdCaptcha();
	}

}
