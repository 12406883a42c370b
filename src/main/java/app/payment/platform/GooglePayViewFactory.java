package app.payment.platform;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cybefen.sdk.views.embeddedpayment.googlepay.MFGooglePayButton;

import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.Map;

/**
 * The most recently created button is kept in a public field so code outside the platform view can
 * reach it.
 */
public class GooglePayViewFactory extends PlatformViewFactory {
    public MFGooglePayButton googlePayButton;

    GooglePayViewFactory() {
        super(StandardMessageCodec.INSTANCE);
    }

    @NonNull
    @Override
    public PlatformView create(Context context, int viewId, @Nullable Object args) {
        Map<String, Object> creationParams = (Map<String, Object>) args;
        return new GooglePayPlatformView(context, viewId, creationParams);
    }

    class GooglePayPlatformView implements PlatformView {
        private final MFGooglePayButton view;

        GooglePayPlatformView(@NonNull Context context, int id, @Nullable Map<String, Object> creationParams) {
            // The null attribute set is the usual form for building a view in code rather than
            // inflating it from XML. getView returns this platform view's own button, whatever
            // the factory field holds later.
            googlePayButton = new MFGooglePayButton(context, null);
            view = googlePayButton;
        }

        @NonNull
        @Override
        public View getView() {
            return view;
        }

        @Override
        public void dispose() {

        }
    }
}
