package nl.welvator.nva;

import android.app.Application;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class NvaApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		// HttpProcessor caches every image on disc; the screens read them back from there
		DisplayImageOptions options = new DisplayImageOptions.Builder().cacheOnDisc(true).build();
		ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this).defaultDisplayImageOptions(options).build());
	}
}
