package sommer.somlink;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

public class SomlinkView extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // the device's web page, reached through the network that Home bound
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl("http://somlink.lokal");
    }

}
