package nl.welvator.nva.network;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import nl.welvator.nva.db.DatabaseService;
import nl.welvator.nva.model.Image;
import nl.welvator.nva.utilities.Constants;

/**
 * Stores an Image row for each downloaded image, under the feed type and parent content id given
 * to cacheImage.
 */
class HttpProcessor$4
  implements ImageLoadingListener
{

  HttpProcessor$4(HttpProcessor paramHttpProcessor, Constants.JsonFeed paramJsonFeed, Integer paramInteger)
  {
    processor = paramHttpProcessor;
    feedType = paramJsonFeed;
    parentContentId = paramInteger;
  }

  public void onLoadingCancelled(String s, View view)
  {
  }

  public void onLoadingComplete(String s, View view, Bitmap bitmap)
  {
    Log.d((new StringBuilder()).append("onLoadingComplete path = ").append(s).toString(), (new StringBuilder()).append("loadedImage = ").append(bitmap).append(", width = ").append(bitmap.getWidth()).toString());
    // The row holds the image URI. The file itself stays in the loader's disc cache.
    Image image = new Image(feedType, s, parentContentId);
    DatabaseService.store(processor.context, "nl.welvator.nva.db.ACTION_STORE_IMAGE", image);
  }

  public void onLoadingFailed(String s, View view, FailReason failreason)
  {
    // A failed load is only logged, and no Image row is written.
    Log.e("", (new StringBuilder()).append("Loading failed imageUri = ").append(s).append(", failReason = ").append(failreason).toString());
  }

  public void onLoadingStarted(String s, View view)
  {
  }

  final HttpProcessor processor;
  final Constants.JsonFeed feedType;
  final Integer parentContentId;
}
