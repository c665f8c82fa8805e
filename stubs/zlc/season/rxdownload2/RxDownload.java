/*
 * Stand-in for RxDownload2 (zlc.season.rxdownload2), which no registry serves: only the members
 * this project calls. It keeps the Retrofit that HttpLibrary hands it for later downloads.
 */
package zlc.season.rxdownload2;

import android.content.Context;

import retrofit2.Retrofit;

public class RxDownload {

    private static volatile RxDownload instance;
    private final Context context;
    private Retrofit retrofit;

    private RxDownload(Context context) {
        this.context = context;
    }

    public static RxDownload getInstance(Context context) {
        if (instance == null) {
            synchronized (RxDownload.class) {
                if (instance == null) {
                    instance = new RxDownload(context);
                }
            }
        }
        return instance;
    }

    public RxDownload retrofit(Retrofit retrofit) {
        this.retrofit = retrofit;
        return this;
    }
}
