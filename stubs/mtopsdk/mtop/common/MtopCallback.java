// Replacement for the mtop SDK's callback family; only the finish listener is used.
package mtopsdk.mtop.common;

public interface MtopCallback {
    interface MtopFinishListener extends MtopCallback {
        void onFinished(MtopFinishEvent event, Object context);
    }
}
