/*
 * Supplies Flutter platform views that wrap an MFPaymentCardView, each stretched to fill its area
 * and styled from an optional JSON string in the creation parameters. The factory keeps the card
 * view created most recently in a public field, and enableCardNfc and disableCardNfc act only on
 * that view and only while cardNfcEnabled is true.
 */
package app.payment.platform;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cybefen.sdk.R;
import com.cybefen.sdk.entity.MFCardViewStyle;
import com.cybefen.sdk.views.embeddedpayment.MFPaymentCardView;

import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.Map;

import json.JsonMapper;

public class CardViewFactory extends PlatformViewFactory {
    /**
     * Gates both NFC methods. While it is false they do nothing even when a card view exists, and
     * nothing in this class sets it.
     */
    public boolean cardNfcEnabled = false;
    /**
     * Null until the first create call, then replaced by every new CardPlatformView.
     */
    public MFPaymentCardView cardView;

    public void disableCardNfc() {
        if (cardView != null && cardNfcEnabled) {
            cardView.disableCardNFC();
        }
    }

    public void enableCardNfc(Activity activity) {
        if (cardView != null && cardNfcEnabled) {
            cardView.enableCardNFC(activity);
        }
    }

    /**
     * StandardMessageCodec decodes the creation arguments sent from Flutter, which create then
     * casts to a map.
     */
    CardViewFactory() {
        super(StandardMessageCodec.INSTANCE);
    }

    @NonNull
    @Override
    public PlatformView create(Context context, int viewId, @Nullable Object args) {
        // Unchecked cast. A null args reaches the constructor as a null map, which falls back to
        // the default style.
        Map<String, Object> creationParams = (Map<String, Object>) args;
        return new CardPlatformView(context, viewId, creationParams);
    }

    class CardPlatformView implements PlatformView {
        private final MFPaymentCardView view;

        CardPlatformView(@NonNull Context context, int id, @Nullable Map<String, Object> creationParams) {
            // This is also stored in the factory field, so the NFC methods act on the newest view;
            // getView keeps returning this platform view's own.
            cardView = new MFPaymentCardView(context);
            view = cardView;

            // The WebView is found by its resource id inside the card view, and both it and its
            // direct parent are set to MATCH_PARENT in both directions.
            WebView cardWebView = cardView.findViewById(R.id.webView_cardView);
            View parent = (View) cardWebView.getParent();
            parent.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
            ));

            cardWebView.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
            ));

            String styleJson = null;
            if(creationParams != null){
                styleJson = (String) creationParams.get("cardViewStyle");
            }

            // A missing key, a null map or an empty string all give a default-constructed style.
            // Any other string is mapped from JSON onto MFCardViewStyle.
            if (styleJson == null || styleJson.isEmpty()) {
                cardView.setCardStyle(new MFCardViewStyle());
            } else {
                MFCardViewStyle cardViewStyle = (MFCardViewStyle) JsonMapper.fromJson(styleJson, MFCardViewStyle.class);
                cardView.setCardStyle(cardViewStyle);
            }
        }

        @NonNull
        @Override
        public View getView() {
            return view;
        }

        /**
         * Leaves the view alone and does not clear the factory's cardView field.
         */
        @Override
        public void dispose() {

        }
    }
}
