/*
 * Connects Flutter message channels to a PaymentHostApi implementation. setUp registers sixteen
 * BasicMessageChannels named with the "MF.MFSDKHelper." prefix, all sharing PaymentMessageCodec.
 * An incoming message decodes to an argument list, which the matching handle method unpacks by
 * position and passes to the api together with a Result from createCallback. That Result answers
 * with a one-item list on success and a three-item list on error. The codec turns tagged JSON
 * strings into request objects when reading and turns response objects into tagged JSON strings
 * when writing.
 */
package app.payment.platform;

import androidx.annotation.Nullable;

import com.cybefen.sdk.entity.MFError;
import com.cybefen.sdk.entity.executepayment.MFExecutePaymentRequest;
import com.cybefen.sdk.entity.executepayment_cardinfo.MFDirectPaymentResponse;
import com.cybefen.sdk.entity.initiatepayment.MFInitiatePaymentRequest;
import com.cybefen.sdk.entity.initiatepayment.MFInitiatePaymentResponse;
import com.cybefen.sdk.entity.initiatesession.MFInitiateSessionRequest;
import com.cybefen.sdk.entity.initiatesession.MFInitiateSessionResponse;
import com.cybefen.sdk.entity.paymentstatus.MFGetPaymentStatusRequest;
import com.cybefen.sdk.entity.paymentstatus.MFGetPaymentStatusResponse;
import com.cybefen.sdk.entity.sendpayment.MFSendPaymentRequest;
import com.cybefen.sdk.entity.sendpayment.MFSendPaymentResponse;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;
import io.flutter.plugin.common.StandardMessageCodec;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import host.BaseApi;
import host.Result;
import json.JsonMapper;
import model.Payload130;
import model.Payload131;
import model.Payload147;

public abstract class PaymentMessages {
    /**
     * Builds the error reply as [code, message, "MF ERROR"]. Its three items set it apart from the
     * one-item success reply that createCallback sends.
     */
    protected static ArrayList toErrorList(MFError error) {
        ArrayList<Object> errorList = new ArrayList<>(3);
        errorList.add(error.getCode()); // code
        errorList.add(error.getMessage()); // message
        errorList.add("MF ERROR"); // details
        return errorList;
    }

    public interface PaymentHostApi extends BaseApi {

        /**
         * Every channel in setUp uses this one shared codec instance, so they all read and write
         * the same type tags.
         */
        static MessageCodec<Object> getCodec() {
            return PaymentMessageCodec.INSTANCE;
        }

        /**
         * Channel names must match the names the Flutter side sends on. Calling setUp again
         * replaces each channel's handler, and passing a null api clears all sixteen handlers.
         */
        static void setUp(BinaryMessenger binaryMessenger, PaymentMessages.PaymentHostApi api) {
            BasicMessageChannel<Object> channel =
                    new BasicMessageChannel<>(
                            binaryMessenger, "MF.MFSDKHelper.initiatePayment", getCodec());
            if (api != null) {
                // The lambda captures api, so every later message on this channel goes to the api
                // given in this call.
                channel.setMessageHandler((message, reply) -> handleInitiatePayment(api, message, reply));
            } else {
                channel.setMessageHandler(null);
            }

            BasicMessageChannel<Object> channel2 =
                    new BasicMessageChannel<>(
                            binaryMessenger, "MF.MFSDKHelper.loadConfig", getCodec());
            if (api != null) {
                channel2.setMessageHandler((message, reply) -> handleLoadConfig(api, message, reply));
            } else {
                channel2.setMessageHandler(null);
            }

            BasicMessageChannel<Object> channel3 =
                    new BasicMessageChannel<>(
                            binaryMessenger, "MF.MFSDKHelper.setUpActionBar", getCodec());
            if (api != null) {
                channel3.setMessageHandler((message, reply) -> handleSetUpActionBar(api, message, reply));
            } else {
                channel3.setMessageHandler(null);
            }

            BasicMessageChannel<Object> channel4 =
                    new BasicMessageChannel<>(
                            binaryMessenger, "MF.MFSDKHelper.sendPayment", getCodec());
            if (api != null) {
                channel4.setMessageHandler((message, reply) -> handleSendPayment(api, message, reply));
            } else {
                channel4.setMessageHandler(null);
            }

            BasicMessageChannel<Object> channel5 =
                    new BasicMessageChannel<>(
                            binaryMessenger, "MF.MFSDKHelper.getPaymentStatus", getCodec());
            if (api != null) {
                channel5.setMessageHandler((message, reply) -> handleGetPaymentStatus(api, message, reply));
            } else {
                channel5.setMessageHandler(null);
            }

            BasicMessageChannel<Object> channel6 =
                    new BasicMessageChannel<>(
                            binaryMessenger, "MF.MFSDKHelper.executePayment", getCodec());
            if (api != null) {
                channel6.setMessageHandler((message, reply) -> handleExecutePayment(api, message, reply));
            } else {
                channel6.setMessageHandler(null);
            }

            BasicMessageChannel<Object> channel7 =
                    new BasicMessageChannel<>(
                            binaryMessenger, "MF.MFSDKHelper.executePaymentWithSavedToken", getCodec());
            if (api != null) {
                channel7.setMessageHandler((message, reply) -> handleExecutePaymentWithSavedToken(api, message, reply));
            } else {
                channel7.setMessageHandler(null);
            }

            BasicMessageChannel<Object> channel8 =
                    new BasicMessageChannel<>(
                            binaryMessenger, "MF.MFSDKHelper.executeDirectPayment", getCodec());
            if (api != null) {
                channel8.setMessageHandler((message, reply) -> handleExecuteDirectPayment(api, message, reply));
            } else {
                channel8.setMessageHandler(null);
            }

            BasicMessageChannel<Object> channel9 =
                    new BasicMessageChannel<>(
                            binaryMessenger, "MF.MFSDKHelper.cancelToken", getCodec());
            if (api != null) {
                channel9.setMessageHandler((message, reply) -> handleCancelToken(api, message, reply));
            } else {
                channel9.setMessageHandler(null);
            }

            BasicMessageChannel<Object> channel10 =
                    new BasicMessageChannel<>(
                            binaryMessenger, "MF.MFSDKHelper.cancelRecurringPayment", getCodec());
            if (api != null) {
                channel10.setMessageHandler((message, reply) -> handleCancelRecurringPayment(api, message, reply));
            } else {
                channel10.setMessageHandler(null);
            }

            BasicMessageChannel<Object> channel11 =
                    new BasicMessageChannel<>(
                            binaryMessenger, "MF.MFSDKHelper.initSession", getCodec());
            if (api != null) {
                channel11.setMessageHandler((message, reply) -> handleInitSession(api, message, reply));
            } else {
                channel11.setMessageHandler(null);
            }

            BasicMessageChannel<Object> channel12 =
                    new BasicMessageChannel<>(
                            binaryMessenger, "MF.MFSDKHelper.load", getCodec());
            if (api != null) {
                channel12.setMessageHandler((message, reply) -> handleLoad(api, message, reply));
            } else {
                channel12.setMessageHandler(null);
            }

            BasicMessageChannel<Object> channel13 =
                    new BasicMessageChannel<>(
                            binaryMessenger, "MF.MFSDKHelper.initiateSession", getCodec());
            if (api != null) {
                channel13.setMessageHandler((message, reply) -> handleInitiateSession(api, message, reply));
            } else {
                channel13.setMessageHandler(null);
            }

            BasicMessageChannel<Object> channel14 =
                    new BasicMessageChannel<>(
                            binaryMessenger, "MF.MFSDKHelper.validate", getCodec());
            if (api != null) {
                channel14.setMessageHandler((message, reply) -> handleValidate(api, message, reply));
            } else {
                channel14.setMessageHandler(null);
            }

            BasicMessageChannel<Object> channel15 =
                    new BasicMessageChannel<>(
                            binaryMessenger, "MF.MFSDKHelper.pay", getCodec());
            if (api != null) {
                channel15.setMessageHandler((message, reply) -> handlePay(api, message, reply));
            } else {
                channel15.setMessageHandler(null);
            }

            // Registered like the others, but its handler never reaches the api.
            BasicMessageChannel<Object> channel16 =
                    new BasicMessageChannel<>(
                            binaryMessenger, "MF.MFSDKHelper.googlePayPayment", getCodec());
            if (api != null) {
                channel16.setMessageHandler((message, reply) -> handleGooglePayPayment(api, message, reply));
            } else {
                channel16.setMessageHandler(null);
            }
        }

        /**
         * Items are read by position: country ISO, title color, background color, show flag.
         */
        private static void handleSetUpActionBar(PaymentHostApi api, Object message, BasicMessageChannel.Reply<Object> reply) {
            ArrayList args = (ArrayList) message;

            String paymentCountryIso = (String) args.get(0);
            // Colors arrive as Number because the standard codec sends a value as Integer or Long
            // depending on its size. intValue keeps the low 32 bits: 0xFF000000 arrives as Long
            // 4278190080 and becomes the int -16777216. A null stays null.
            Number toolBarTitleColor = (Number) args.get(1);
            Number toolBarBackgroundColor = (Number) args.get(2);
            // Passed on as a Boolean, so a null sent from Flutter reaches the api unchanged.
            Boolean isShowToolBar = (Boolean) args.get(3);
            api.setUpActionBar(
                    paymentCountryIso,
                    (toolBarTitleColor == null ? null : toolBarTitleColor.intValue()),
                    (toolBarBackgroundColor == null ? null : toolBarBackgroundColor.intValue()),
                    (isShowToolBar),
                    createCallback(reply));
        }

        private static void handleGooglePayPayment(PaymentHostApi api, Object message, BasicMessageChannel.Reply<Object> reply) {
            ArrayList args = (ArrayList) message;
            String merchantHash = (String) args.get(0);
            // No Google Pay payment handler is available, so this call always fails.
            throw null;
        }

        /**
         * Handles a null message or an empty list by sending the empty string in place of a
         * session id, instead of failing on get(0).
         */
        private static void handleValidate(PaymentHostApi api, Object message, BasicMessageChannel.Reply<Object> reply) {
            ArrayList args = (ArrayList) message;
            String sessionId = "";
            if(args != null && !args.isEmpty()) {
                sessionId = (String) args.get(0);
            }

            api.validate(sessionId, createCallback(reply));
        }

        private static void handleInitSession(PaymentHostApi api, Object message, BasicMessageChannel.Reply<Object> reply) {
            ArrayList args = (ArrayList) message;
            // Already an MFInitiateSessionRequest, because the codec decoded the tagged JSON item
            // before this cast.
            MFInitiateSessionRequest request = (MFInitiateSessionRequest) args.get(0);
            String lang = (String) args.get(1);
            api.initSession(request, lang, createCallback(reply));
        }

        /**
         * api.load takes no callback, so this handler replies with the one-item success shape
         * once it returns.
         */
        private static void handleLoad(PaymentHostApi api, Object message, BasicMessageChannel.Reply<Object> reply) {
            ArrayList args = (ArrayList) message;
            MFInitiateSessionResponse mfInitiateSessionResponse = (MFInitiateSessionResponse) args.get(0);
            boolean loadCardView = false;
            // The second item is optional. A one-item list loads with loadCardView false.
            if(args.size() > 1) {
                loadCardView = (boolean) args.get(1);
            }
            api.load(mfInitiateSessionResponse, loadCardView);
            // Sent only after api.load returns. An exception thrown from load leaves this message
            // without a reply.
            createCallback(reply).success(null);
        }

        private static void handleInitiateSession(PaymentHostApi api, Object message, BasicMessageChannel.Reply<Object> reply) {
            ArrayList args = (ArrayList) message;
            MFInitiateSessionRequest request = (MFInitiateSessionRequest) args.get(0);

            // Optional second item, false when Flutter sends only the request.
            boolean google_pay_embedded_container_visible = false;
            if(args.size() > 1) {
                google_pay_embedded_container_visible = (boolean) args.get(1);
            }
            api.initiateSession(request, google_pay_embedded_container_visible, createCallback(reply));
        }

        private static void handlePay(PaymentHostApi api, Object message, BasicMessageChannel.Reply<Object> reply) {
            ArrayList args = (ArrayList) message;
            MFExecutePaymentRequest request = (MFExecutePaymentRequest) args.get(0);
            String lang = (String) args.get(1);
            // The third item is optional. With two items the api gets the empty string as the
            // button view id.
            String flutterButtonViewId = "";
            if (args != null && args.size() > 2) {
                flutterButtonViewId = (String) args.get(2);
            }

            api.pay(request, lang, flutterButtonViewId, createCallback(reply));
        }

        private static void handleLoadConfig(PaymentHostApi api, Object message, BasicMessageChannel.Reply<Object> reply) {
            // Three plain strings that need no custom codec tag.
            ArrayList args = (ArrayList) message;
            String paymentCountryIso = (String) args.get(0);
            String serviceStatus = (String) args.get(1);
            String logoPicture = (String) args.get(2);
            api.loadConfig(paymentCountryIso, serviceStatus, logoPicture, createCallback(reply));
        }

        private static void handleSendPayment(PaymentHostApi api, Object message, BasicMessageChannel.Reply<Object> reply) {
            ArrayList args = (ArrayList) message;
            // Item 0 is the codec-decoded request and item 1 the language, the same layout the
            // other request-and-language handlers use.
            MFSendPaymentRequest request = (MFSendPaymentRequest) args.get(0);
            String lang = (String) args.get(1);
            api.sendPayment(request, lang, createCallback(reply));
        }

        private static void handleGetPaymentStatus(PaymentHostApi api, Object message, BasicMessageChannel.Reply<Object> reply) {
            ArrayList args = (ArrayList) message;
            // Decoded by the codec's MFGetPaymentStatusRequest tag.
            MFGetPaymentStatusRequest request = (MFGetPaymentStatusRequest) args.get(0);
            String lang = (String) args.get(1);
            api.getPaymentStatus(request, lang, createCallback(reply));
        }

        private static void handleExecutePayment(PaymentHostApi api, Object message, BasicMessageChannel.Reply<Object> reply) {
            ArrayList args = (ArrayList) message;
            // The same MFExecutePaymentRequest type that handlePay receives, but without the
            // optional third item.
            MFExecutePaymentRequest request = (MFExecutePaymentRequest) args.get(0);
            String lang = (String) args.get(1);
            api.executePayment(request, lang, createCallback(reply));
        }

        private static void handleExecutePaymentWithSavedToken(PaymentHostApi api, Object message, BasicMessageChannel.Reply<Object> reply) {
            ArrayList args = (ArrayList) message;
            // Item 0 is the request and item 1 the language.
            String lang = (String) args.get(1);
            // arg infers the request type from the parameter of executePaymentWithSavedToken, so
            // no explicit cast is written here.
            api.executePaymentWithSavedToken(arg(args, 0), lang, createCallback(reply));
        }

        private static void handleExecuteDirectPayment(PaymentHostApi api, Object message, BasicMessageChannel.Reply<Object> reply) {
            ArrayList args = (ArrayList) message;
            // Item 0 is the request with the card data and item 1 the language.
            String lang = (String) args.get(1);
            // Same pattern as the saved-token handler: arg casts item 0 to whatever type
            // executeDirectPayment declares.
            api.executeDirectPayment(arg(args, 0), lang, createCallback(reply));
        }

        private static void handleCancelToken(PaymentHostApi api, Object message, BasicMessageChannel.Reply<Object> reply) {
            ArrayList args = (ArrayList) message;
            // A plain string, decoded by the standard codec rather than a custom tag.
            String customerIdentifier = (String) args.get(0);
            String lang = (String) args.get(1);
            api.cancelToken(customerIdentifier, lang, createCallback(reply));
        }

        private static void handleCancelRecurringPayment(PaymentHostApi api, Object message, BasicMessageChannel.Reply<Object> reply) {
            ArrayList args = (ArrayList) message;
            // A plain string, like the customer identifier in handleCancelToken.
            String paymentRecurringIdentifier = (String) args.get(0);
            String lang = (String) args.get(1);
            api.cancelRecurringPayment(paymentRecurringIdentifier, lang, createCallback(reply));
        }

        private static void handleInitiatePayment(PaymentHostApi api, Object message, BasicMessageChannel.Reply<Object> reply) {
            ArrayList args = (ArrayList) message;
            // Decoded by the codec's MFInitiatePaymentRequest tag.
            MFInitiatePaymentRequest requestData = (MFInitiatePaymentRequest) args.get(0);
            String lang = (String) args.get(1);
            api.initiatePayment(requestData, lang, createCallback(reply));
        }

        /**
         * Item index as the type the api method takes for it. PaymentMessageCodec has already
         * turned the item into the class its type tag names.
         */
        @SuppressWarnings("unchecked")
        private static <T> T arg(ArrayList args, int index) {
            // The cast is unchecked here, so an item of the wrong type only fails with a
            // ClassCastException at the call site, when the value is used as the parameter type.
            return (T) args.get(index);
        }

        /**
         * Adapts the api's Result to the channel reply. The reply list goes back through
         * PaymentMessageCodec, so response objects inside it are written with their type tags by
         * writeValue.
         */
        static Result createCallback(BasicMessageChannel.Reply<Object> reply) {
            return new Result() {
                @Override
                public void success(Object o) {
                    ArrayList<Object> wrapped = new ArrayList<>();
                    // On an empty list, add(0, o) is the same as add(o). success(null) replies
                    // [null].
                    wrapped.add(0, o);
                    reply.reply(wrapped);
                }

                @Override
                public void error(MFError error) {
                    // error expects a non-null MFError, because toErrorList reads its code and
                    // message directly.
                    reply.reply(toErrorList(error));
                }
            };
        }
    }

    // Custom types travel as JSON strings tagged with a type byte.
    private static class PaymentMessageCodec extends StandardMessageCodec {
        /**
         * Stateless, so one instance serves every channel.
         */
        public static final PaymentMessageCodec INSTANCE = new PaymentMessageCodec();

        @Nullable
        @Override
        protected Object readValueOfType(byte type, ByteBuffer buffer) {
            // Each listed tag reads the next value as a String and maps its JSON onto the named
            // class. Tags not listed fall through to the standard codec. Tag 139 is also written,
            // so an MFInitiateSessionResponse can travel both ways, as handleLoad expects.
            switch (type) {
                // The cast is needed because Java bytes are signed. (byte) 130 is -126, the value
                // the type parameter holds when the tag byte 130 is read.
                case (byte) 130:
                    return JsonMapper.fromJson((String) readValue(buffer), Payload130.class);
                case (byte) 131:
                    return JsonMapper.fromJson((String) readValue(buffer), Payload131.class);
                case (byte) 133:
                    return JsonMapper.fromJson((String) readValue(buffer), MFExecutePaymentRequest.class);
                case (byte) 134:
                    return JsonMapper.fromJson((String) readValue(buffer), MFGetPaymentStatusRequest.class);
                case (byte) 136:
                    return JsonMapper.fromJson((String) readValue(buffer), MFInitiatePaymentRequest.class);
                case (byte) 138:
                    return JsonMapper.fromJson((String) readValue(buffer), MFInitiateSessionRequest.class);
                case (byte) 139:
                    return JsonMapper.fromJson((String) readValue(buffer), MFInitiateSessionResponse.class);
                case (byte) 144:
                    return JsonMapper.fromJson((String) readValue(buffer), MFSendPaymentRequest.class);
                // Payload147, like Payload130 and Payload131, is not used by any handler shown
                // here, but the codec still decodes it.
                case (byte) 147:
                    return JsonMapper.fromJson((String) readValue(buffer), Payload147.class);
                default:
                    return super.readValueOfType(type, buffer);
            }
        }

        @Override
        protected void writeValue(ByteArrayOutputStream stream, Object value) {
            // Each branch writes one tag byte and then the JSON string through writeValue. That
            // string is none of the listed types, so the recursive call takes the standard branch.
            if (value instanceof MFDirectPaymentResponse) {
                // ByteArrayOutputStream.write keeps only the low eight bits of its int argument,
                // so 132 goes out as a single byte.
                stream.write(132);
                writeValue(stream, JsonMapper.toJson(value));
            } else if (value instanceof MFGetPaymentStatusResponse) {
                stream.write(135);
                writeValue(stream, JsonMapper.toJson(value));
            } else if (value instanceof MFInitiatePaymentResponse) {
                stream.write(137);
                writeValue(stream, JsonMapper.toJson(value));
            } else if (value instanceof MFInitiateSessionResponse) {
                stream.write(139);
                writeValue(stream, JsonMapper.toJson(value));
            } else if (value instanceof MFSendPaymentResponse) {
                stream.write(145);
                writeValue(stream, JsonMapper.toJson(value));
            } else if (value instanceof MFError) {
                stream.write(999);
                writeValue(stream, JsonMapper.toJson(value));
            } else {
                // Everything else, including the reply lists themselves, uses the standard
                // encoding. The items of a list come back through this method one by one, so
                // tagged objects nested in a reply are still handled.
                super.writeValue(stream, value);
            }
        }
    }
}
