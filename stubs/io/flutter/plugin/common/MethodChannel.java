// Stand-in for Flutter's MethodChannel: it registers its handler on the BinaryMessenger stand-in
// under its name, and what the app invokes reaches the messenger's Dart side.
package io.flutter.plugin.common;

public final class MethodChannel {
    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void notImplemented();
    }

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.methodHandlers.put(name, handler);
    }

    /**
     * Never calls the callback, while Flutter's passes Dart's reply to it.
     */
    public void invokeMethod(String method, Object arguments, Result callback) {
        messenger.received(name).add(new MethodCall(method, arguments));
    }
}
