/*
 * Loads and caches bitmaps by URL, trying local storage, then the network, then bundled assets,
 * and reports each outcome to an Android Handler as a DOWNLOAD_FINISH or DOWNLOAD_ERROR message.
 * Loads run on a thread pool whose queue serves the newest task first. A static monitor thread
 * times downloads and swaps in a larger pool while they stay fast. Concurrent requests for one URL
 * share a booking list, so one task fetches while the rest poll the cache. registerImage prunes
 * cached files per content type, and the last methods resize Base64 images.
 */
package com.calrenix.myfami.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.calrenix.myfami.db.MyFamiDBHelper;
import com.calrenix.myfami.model.EasygoBean;
import com.calrenix.myfami.model.EasygoTypeBean;
import com.calrenix.myfami.model.MenuBean;
import com.calrenix.myfami.model.NewsBean;
import com.calrenix.myfami.model.PrepaidBean;
import com.calrenix.myfami.model.PrepaidTypeBean;
import com.calrenix.myfami.model.PrepaidVenTypeBean;
import com.calrenix.myfami.model.ShopServiceBean;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import tw.com.belnonex.util.Logger;
import tw.com.belnonex.util.Util;

public class ImageFactory
{

    private static final String TAG = "ImageFactory";
    private static ImageFactory factory;
    /**
     * Values for Message.what in handler messages; FINISH carries the bitmap as obj, ERROR carries
     * null.
     */
    public static final int DOWNLOAD_ERROR = 0;
    public static final int DOWNLOAD_FINISH = 1;

    /**
     * Type codes for registerImage; each selects the stored key IMAGE_NAME_<type> and, except 6, a
     * bean layout in getImageFileNames.
     */
    public static final int REGISTER_TYPE_MENU = 1;
    public static final int REGISTER_TYPE_PREPAID = 2;
    public static final int REGISTER_TYPE_EASYGO = 3;
    public static final int REGISTER_TYPE_NEWS = 4;
    public static final int REGISTER_TYPE_SERVICES = 5;
    public static final int REGISTER_TYPE_FOREIGN_COUPON = 6;

    private String factoryUID;
    /**
     * Core thread counts the monitor steps through; poolSizeIndex picks the current one and only
     * grows.
     */
    private final int[] POOL_SIZE = new int[]{4, 8, 12, 16, 32, 48, 64};
    private int poolSizeIndex = 0;
    private ExecutorService executor = null;
    /**
     * URL to bitmap cache; a null value marks a load that is queued but has not yet produced a
     * bitmap, so isCache and isDownLoadFine differ for it.
     */
    private Map<String, Bitmap> picmap = Collections.synchronizedMap(new HashMap<String, Bitmap>());
    /**
     * URLs whose network download is in progress, used to keep two tasks from fetching the same
     * URL.
     */
    private List bookingDownload = Collections.synchronizedList(new ArrayList());
    /**
     * Set only by close(false); running tasks then recycle their bitmap and send no message.
     */
    private boolean isStop = false;
    /**
     * Download count and summed milliseconds since the monitor last resized the pool; static, so
     * shared by all instances.
     */
    private static long totalCount, totalTime;
    /**
     * Static, so only the first no-argument constructor starts a monitor; its presence also turns
     * on download timing in every instance.
     */
    private static Thread monitorThread;
    private MyFamiDBHelper dbHelper = MyFamiDBHelper.getInstance();

    public ImageFactory()
    {
        // With an unbounded queue, ThreadPoolExecutor never grows past the core size, so the core
        // size alone sets parallelism and the 1000 maximum is not reached.
        this.executor = new ThreadPoolExecutor(this.POOL_SIZE[this.poolSizeIndex], 1000, 0,
                TimeUnit.MILLISECONDS,
                new LifoBlockingDeque<Runnable>());
        if (monitorThread == null)
        {
            startMonitor();
        }
    }

    /**
     * Lazily creates the shared instance on first call; getImageFileNames relies on it existing.
     */
    public static ImageFactory getInstance()
    {
        if (factory == null)
        {
            factory = new ImageFactory();
        }
        return factory;
    }

    /**
     * Builds a pool of fixed parallelism with no monitor; 1 gives a single-thread executor that
     * runs tasks in submission order rather than newest first.
     */
    public ImageFactory(int poolSize)
    {
        if (poolSize == 1)
        {
            this.executor = Executors.newSingleThreadExecutor();
        }
        else
        {
            this.executor = new ThreadPoolExecutor(poolSize, 1000, 0,
                    TimeUnit.MILLISECONDS,
                    new LifoBlockingDeque<Runnable>());
        }

    }

    public Bitmap getImg(String url)
    {
        return this.picmap.get(url);
    }

    /**
     * True also while a load is pending, since the placeholder is a null value under the key.
     */
    public boolean isCache(String url)
    {
        return this.picmap.containsKey(url);
    }

    /**
     * True only once a non-null bitmap is cached.
     */
    public boolean isDownLoadFine(String url)
    {
        return this.picmap.get(url) != null;
    }

    public boolean loadUrlPic(final String url, final Handler handler)
    {
        return loadUrlPic(url, handler, true);
    }

    public boolean loadUrlPic(final String url, final Handler handler, boolean useRemote)
    {
        return loadUrlPic(url, handler, useRemote, true);
    }

    /**
     * Queues a load and returns true, or returns false when no task is queued. With a handler,
     * force true and a cached bitmap, the cached bitmap is sent at once; with force false a cached
     * URL is loaded again. useRemote only decides whether a freshly downloaded bitmap is written
     * to local storage as PNG.
     */
    public boolean loadUrlPic(final String url, final Handler handler, final boolean useRemote, final boolean force)
    {
        if (handler != null && isDownLoadFine(url) && force)
        {
            handler.sendMessage(handler.obtainMessage(DOWNLOAD_FINISH, this.picmap.get(url)));
            return false;
        }
        if (this.executor.isShutdown())
        {
            return false;
        }
        // Placeholder so isCache reports the URL as pending; it replaces any cached bitmap until
        // the task finishes.
        this.picmap.put(url, null);
        this.executor.execute(new Runnable()
        {
            public void run()
            {
                // Local storage and assets are tried before the network, so a saved file avoids
                // any download.
                Bitmap imageBean = getLocalImage(url);
                if ((imageBean == null) && Util.hasNetwork())
                {
                    // Another task is already downloading this URL. Poll every 500 ms until it
                    // drops the booking, instead of fetching twice; it publishes the bitmap first.
                    if (bookingDownload.indexOf(url) >= 0)
                    {
                        Logger.log(Log.INFO, TAG, "wait download fine start, url:", url);
                        while (bookingDownload.contains(url))
                        {
                            if (isDownLoadFine(url))
                            {
                                imageBean = getImg(url);
                                break;
                            }
                            try
                            {
                                TimeUnit.MILLISECONDS.sleep(500);
                            }
                            catch (InterruptedException e)
                            {
                            }
                        }
                        if (imageBean == null)
                        {
                            imageBean = getImg(url);
                        }
                        Logger.log(Log.INFO, TAG, "wait download fine end, url:", url);
                    }
                    else
                    {
                        // Booked before the download and released only after the bitmap is put in
                        // picmap, so waiters find the bitmap once the booking is gone.
                        bookingDownload.add(url);
                        long start = 0;
                        // Timing is only gathered while a monitor thread exists, as only the
                        // monitor consumes totalCount and totalTime.
                        if (monitorThread != null)
                        {
                            start = (new Date()).getTime();
                        }
                        Logger.log(Log.INFO, TAG, "download start, url:", url);
                        imageBean = loadUrlPic(url);
                        Logger.log(Log.INFO, TAG, "download end, url:", url);
                        if (monitorThread != null)
                        {
                            addTime((new Date()).getTime() - start);
                        }
                        if (imageBean != null)
                        {
                            picmap.put(url, imageBean);
                        }
                        bookingDownload.remove(url);
                        if (imageBean != null && useRemote)
                        {
                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            imageBean.compress(Bitmap.CompressFormat.PNG, 100, bos);
                            // Saved under getDownloadName(url), the same name getLocalImage reads,
                            // so the next request skips the network.
                            Util.saveFile(getDownloadName(url), new ByteArrayInputStream(bos.toByteArray()));
                        }
                    }
                }
                // After close(false) results are dropped: the bitmap is recycled and the handler
                // gets no message.
                if (isStop)
                {
                    if (imageBean != null)
                    {
                        imageBean.recycle();
                    }
                    return;
                }
                if (imageBean == null)
                {
                    // Last fallback, reached when nothing local decoded and the download failed or
                    // there was no network.
                    byte[] data = Util.getAssestFile(getDownloadName(url));
                    if (data != null)
                        imageBean = getBitmap(data, 0, data.length);
                }
                if (imageBean == null)
                {
                    // Removing the placeholder makes isCache report false again, so a later call
                    // retries.
                    picmap.remove(url);
                    if (handler != null)
                        handler.sendMessage(handler.obtainMessage(DOWNLOAD_ERROR, null));
                }
                else
                {
                    picmap.put(url, imageBean);
                    if (handler != null)
                        handler.sendMessage(handler.obtainMessage(DOWNLOAD_FINISH, imageBean));
                }
            }
        });

        return true;
    }

    /**
     * Decodes the file named by getDownloadName from local storage, falling back to the bundled
     * asset of the same name; null when neither exists or decoding fails.
     */
    public Bitmap getLocalImage(String url)
    {
        byte[] data = Util.getFile(getDownloadName(url));
        if (data == null)
        {
            data = Util.getAssestFile(getDownloadName(url));
            if (data == null)
                return null;
        }
        return getBitmap(data, 0, data.length);
    }

    public String getLocalImageFilePath(String url)
    {
        return Util.getLocalPath() + getDownloadName(url);
    }

    /**
     * Maps a URL to a flat file name by joining its last two path segments, e.g. "a/b/c.png" gives
     * "bc.png"; a string without a slash is used as is. It needs at least two segments after split
     * drops trailing empty ones.
     */
    private String getDownloadName(String url)
    {
        if (url.indexOf("/") < 0)
        {
            return url;
        }
        else
        {
            String[] paths = url.split("/");
            return paths[paths.length - 2] + paths[paths.length - 1];
        }
    }

    /**
     * Opens the URL and decodes the stream directly; any exception, including network and
     * malformed URL errors, yields null, while an Error from decoding is not caught here.
     */
    private Bitmap loadUrlPic(String url)
    {
        Logger.log(Log.DEBUG, TAG, "Load picture start, url:", url);
        InputStream is = null;
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try
        {
            is = new URL(url).openStream();
            return getBitmap(is);
        }
        catch (Exception e)
        {
            Logger.log(Log.DEBUG, TAG, "Load picture fail, url:", url, ",exception => ", e.toString());
            return null;
        }
        finally
        {
            // Streams are closed only if the connection opened; close failures are ignored.
            if (is != null)
            {
                try
                {
                    os.close();
                }
                catch (IOException e)
                {
                }
                try
                {
                    is.close();
                }
                catch (IOException e)
                {
                }
            }
        }
    }

    /**
     * Decodes length bytes starting at index 0; on OutOfMemoryError it logs, requests garbage
     * collection and decodes once more, and a second OutOfMemoryError leaves null.
     */
    public Bitmap getBitmap(byte data[], int offset, int length)
    {
        Bitmap image = null;
        try
        {
            image = BitmapFactory.decodeByteArray(data, 0, length);
        }
        catch (OutOfMemoryError e)
        {
            try
            {
                Logger.log(Log.ERROR, TAG, "Tile Loader ("
                        + 241
                        + ") Out Of Memory Error ", e.getLocalizedMessage());
                System.gc();
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 2;
                image = BitmapFactory.decodeByteArray(data, 0, length);
            }
            catch (OutOfMemoryError ie)
            {
            }
        }
        return image;
    }

    /**
     * Same retry as the byte version, but the second decode reads the same stream and a second
     * OutOfMemoryError is not caught, so it reaches the caller.
     */
    public Bitmap getBitmap(InputStream is)
    {
        Bitmap image = null;
        try
        {
            image = BitmapFactory.decodeStream(is);
        }
        catch (OutOfMemoryError e)
        {
            Logger.log(Log.ERROR, TAG, "Tile Loader ("
                    + 241
                    + ") Out Of Memory Error ", e.getLocalizedMessage());
            System.gc();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 2;
            image = BitmapFactory.decodeStream(is);
        }
        return image;
    }

    /**
     * Recycles each live bitmap, then empties the cache; keys are copied first so the loop does
     * not iterate the live key set while loader threads put entries.
     */
    public void clean()
    {

        for (String url : new ArrayList<String>(this.picmap.keySet()))
        {
            Bitmap bitmap = this.picmap.get(url);
            if ((bitmap != null) && !bitmap.isRecycled())
            {
                bitmap.recycle();
            }
        }
        this.picmap.clear();

    }

    public void close()
    {
        this.close(false);
    }

    /**
     * Shutting the pool down still lets queued tasks run. With waitForTermination it polls every 5
     * seconds until they finish, so those tasks still notify their handlers; otherwise it returns
     * at once and sets isStop so remaining tasks discard their results.
     */
    public void close(boolean waitForTermination)
    {
        clean();
        this.executor.shutdown();
        if (waitForTermination)
        {
            while (!this.isStop)
            {
                if (this.executor.isTerminated())
                {
                    break;
                }
                else
                {
                    try
                    {
                        TimeUnit.SECONDS.sleep(5);
                    }
                    catch (InterruptedException e)
                    {
                    }
                }
            }
        }
        else
        {
            this.isStop = true;
        }
    }

    public String getFactoryUID()
    {
        return factoryUID;
    }

    public void setFactoryUID(String factoryUID)
    {
        this.factoryUID = factoryUID;
    }

    /**
     * Called from loader threads after each timed download; feeds the monitor's average.
     */
    private synchronized void addTime(long time)
    {
        totalCount++;
        totalTime += time;
    }

    private void startMonitor()
    {
        monitorThread = new Thread()
        {
            public void run()
            {
                // Runs until the index reaches the last pool size, checking every 10 seconds. The
                // average is integer milliseconds: under 1000 moves two sizes up while that stays
                // in range, under 2000 one size, and slower averages keep the counters and change
                // nothing. For example 3 downloads totalling 2400 ms average 800, so the index
                // goes 0 to 2 and the pool becomes 12 threads.
                while (poolSizeIndex < POOL_SIZE.length - 1)
                {
                    try
                    {
                        TimeUnit.SECONDS.sleep(10);
                    }
                    catch (InterruptedException e)
                    {
                    }
                    if (totalCount != 0 && totalTime != 0)
                    {
                        double time = totalTime / totalCount;
                        if (time < 1000 && poolSizeIndex < POOL_SIZE.length - 2)
                        {
                            poolSizeIndex = poolSizeIndex + 2;
                        }
                        else if (time < 2000)
                        {
                            poolSizeIndex++;
                        }
                        else
                        {
                            continue;
                        }
                        Logger.log(Log.INFO, TAG, "download avg time:", time);
                        Logger.log(Log.INFO, TAG, "recreate imagePool size:", POOL_SIZE[poolSizeIndex]);
                        // The old pool is shut down, so its queued tasks still run while new calls
                        // go to the replacement; counters reset so the next average covers only
                        // the new pool.
                        executor.shutdown();
                        executor = new ThreadPoolExecutor(POOL_SIZE[poolSizeIndex], 1000, 0,
                                TimeUnit.MILLISECONDS,
                                new LifoBlockingDeque<Runnable>());
                        totalCount = 0;
                        totalTime = 0;
                    }
                }
            }
        };
        monitorThread.start();
    }

    /**
     * Turns the executor queue into a stack: every insertion goes to the head and the executor
     * takes from the head, so the newest request runs first.
     */
    class LifoBlockingDeque<E> extends LinkedBlockingDeque<E>
    {
        private static final long serialVersionUID = -4854985351588039351L;

        @Override
        public boolean offer(E e)
        {
            return super.offerFirst(e);
        }

        @Override
        public boolean offer(E e, long timeout, TimeUnit unit)
                throws InterruptedException
        {
            return super.offerFirst(e, timeout, unit);
        }

        @Override
        public boolean add(E e)
        {
            return super.offerFirst(e);
        }

        @Override
        public void put(E e) throws InterruptedException
        {
            super.putFirst(e);
        }

    }

    /**
     * Deletes cached files no longer referenced by the given type's data, records the current
     * names, then sweeps the local directory. For example a stored "a,b" with current names b and
     * c deletes a and stores "b,c".
     */
    public void registerImage(int type, List datas)
    {
        String key = "IMAGE_NAME_" + type;
        String imageNames = dbHelper.getParamValue(key);
        List<String> oldFileNames = new LinkedList<>();
        if (!Util.isBlank(imageNames))
        {
            Collections.addAll(oldFileNames, TextUtils.split(imageNames, ","));
        }
        List<String> fileNames = getImageFileNames(type, datas);
        for (String fileName : fileNames)
        {
            oldFileNames.remove(fileName);
        }
        for (String fileName : oldFileNames)
        {
            Log.d(TAG, "delete name:" + fileName);
            Util.delFile(fileName);
        }

        // Inserts the parameter on first use and updates it afterwards.
        if (dbHelper.getParamCount(key) == 0)
        {
            dbHelper.addParam(key, TextUtils.join(",", fileNames));
        }
        else
        {
            dbHelper.updateParam(key, TextUtils.join(",", fileNames));
        }
        // Independent of type: any local file last modified over a month ago is deleted, except
        // .nomedia.
        File[] files = (new File(Util.getLocalPath())).listFiles();
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, -1);
        long time = calendar.getTime().getTime();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.format(calendar.getTime());
        for (File file : files)
        {
            if ((file.lastModified() < time) && !".nomedia".equals(file.getName()))
            {
                Log.d(TAG, "delete name:" + file.getName());
                Util.delFile(file.getName());
            }
        }
    }

    /**
     * Collects the icon URLs of the beans for a type, converted to file names by the overridden
     * add; any other type, including REGISTER_TYPE_FOREIGN_COUPON, gives an empty list, so
     * registerImage then deletes every name stored for it.
     */
    private List<String> getImageFileNames(final int type, List datas)
    {
        List<String> fileNames = new ArrayList<String>()
        {
            public boolean add(String s)
            {
                // Uses the static singleton, so getInstance must have been called first.
                return super.add(factory.getDownloadName(s));
            }
        };
        switch (type)
        {
            case REGISTER_TYPE_MENU:
                for (MenuBean bean : (List<MenuBean>) datas)
                {
                    fileNames.add(bean.iconUrl);
                }
                break;
            case REGISTER_TYPE_PREPAID:
                // Walks all three levels: type, vendor type and each prepaid item.
                for (PrepaidTypeBean typeBean : (List<PrepaidTypeBean>) datas)
                {
                    fileNames.add(typeBean.iconUrl);
                    for (PrepaidVenTypeBean venTypeBean : typeBean.venTypes)
                    {
                        fileNames.add(venTypeBean.iconUrl);
                        for (PrepaidBean bean : venTypeBean.prepaids)
                        {
                            fileNames.add(bean.iconUrl);
                        }
                    }
                }
                break;
            case REGISTER_TYPE_EASYGO:
                for (EasygoTypeBean typeBean : (List<EasygoTypeBean>) datas)
                {
                    fileNames.add(typeBean.iconUrl);
                    for (EasygoBean easygoBean : typeBean.easygos)
                    {
                        fileNames.add(easygoBean.iconUrl);
                    }
                }
                break;
            case REGISTER_TYPE_NEWS:
                for (NewsBean bean : (List<NewsBean>) datas)
                {
                    fileNames.add(bean.iconUrl);
                }
                break;
            // Each service contributes two icons, on and off.
            case REGISTER_TYPE_SERVICES:
                for (ShopServiceBean bean : (List<ShopServiceBean>) datas)
                {
                    fileNames.add(bean.iconOnUrl);
                    fileNames.add(bean.iconOffUrl);
                }
                break;
        }
        return fileNames;
    }

    /**
     * Scales the Base64 image to at most size pixels wide, recompresses it as JPEG at quality 100
     * and returns Base64 without line breaks.
     */
    public String getResizedBase64(String imageStr, int size)
    {
        Bitmap resizedBitmap = getResizedBitmap(imageStr, size);
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
        return Base64.encodeToString(outStream.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * options records the decoded dimensions; only images wider than size are scaled, keeping
     * aspect ratio. For example 1200x800 with size 600 gives ratio 0.5 and a 600x400 bitmap;
     * narrower images are copied at full size.
     */
    public Bitmap getResizedBitmap(String imageStr, int size)
    {
        float ratio = 1;
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap bitmap = base64ToBitmap(imageStr, options);

        int width = options.outWidth;
        int height = options.outHeight;
        if (options.outWidth > size)
        {
            ratio = (float) size / (float) width;
        }
        Matrix matrix = new Matrix();
        matrix.postScale(ratio, ratio);
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }

    private Bitmap base64ToBitmap(String base64, BitmapFactory.Options options)
    {
        // Flag 0 is Base64.DEFAULT.
        byte[] imgByte = Base64.decode(base64, 0);
        return BitmapFactory.decodeByteArray(imgByte, 0, imgByte.length, options);
    }


}
