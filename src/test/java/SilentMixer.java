import java.lang.reflect.Proxy;

import javax.sound.sampled.Clip;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * A stand-in sound device for the tests, which run on machines with no audio line: one mixer
 * whose clips take any sound and play nothing, so that MicroEmulator can create media players.
 */
public class SilentMixer extends MixerProvider {
    /**
     * Mixer.Info's constructor is protected, so the info is made through an empty anonymous
     * subclass.
     */
    private static final Mixer.Info INFO = new Mixer.Info("Silent", "tests", "no sound device", "1") {
    };

    // what a call returns: the given value, else false or zero for a primitive, else null
    private static Object answer(Class<?> type, Object value) {
        // A proxy handler that returns null for a primitive return type makes the proxy throw
        // NullPointerException, so primitives get a default value instead; void needs nothing.
        if (value != null || !type.isPrimitive() || type == void.class) {
            return value;
        }
        return type == boolean.class ? (Object) Boolean.FALSE : type == int.class ? (Object) 0 : type == long.class ? (Object) 0L : (Object) 0f;
    }

    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] { INFO };
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        ClassLoader loader = SilentMixer.class.getClassLoader();
        Object clip = Proxy.newProxyInstance(loader, new Class<?>[] { Clip.class },
                (proxy, method, args) -> answer(method.getReturnType(), null));
        // Every line is reported as supported, and each getLine hands back the same silent clip.
        return (Mixer) Proxy.newProxyInstance(loader, new Class<?>[] { Mixer.class }, (proxy, method, args) -> answer(
                method.getReturnType(), method.getName().equals("isLineSupported") ? Boolean.TRUE
                        : method.getName().equals("getLine") ? clip : method.getName().equals("getMixerInfo") ? INFO : null));
    }
}
