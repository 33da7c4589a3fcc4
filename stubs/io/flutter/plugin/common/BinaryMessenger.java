// Stand-in for Flutter's BinaryMessenger. It keeps what the app registers under each channel's name
// and plays the Dart side's part: calling a method handler, listening to and cancelling an event
// channel, and receiving what the app invokes on a channel.
package io.flutter.plugin.common;

import java.util.*;

/**
 * A class here, where Flutter's BinaryMessenger is an interface; callMethod, listen, cancel and
 * received have no counterpart in it.
 */
public class BinaryMessenger {
    /** The answer of a method call that the handler did not implement. */
    public static final Object NOT_IMPLEMENTED = new Object();

    final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();
    final Map<String, List<MethodCall>> invoked = new HashMap<>();

    /** Calls the channel's handler as Dart would and gives its answer. */
    public Object callMethod(String channel, String method, Object arguments) {
        Object[] answer = new Object[1];
        methodHandlers.get(channel).onMethodCall(new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                answer[0] = result;
            }

            @Override
            public void notImplemented() {
                answer[0] = NOT_IMPLEMENTED;
            }
        });
        return answer[0];
    }

    /** Listens to the event channel; the list receives every event sent from then on. */
    public List<Object> listen(String channel) {
        List<Object> events = new ArrayList<>();
        streamHandlers.get(channel).onListen(null, events::add);
        return events;
    }

    public void cancel(String channel) {
        streamHandlers.get(channel).onCancel(null);
    }

    /** What the app has invoked on the channel, oldest first. */
    public List<MethodCall> received(String channel) {
        return invoked.computeIfAbsent(channel, name -> new ArrayList<>());
    }
}
