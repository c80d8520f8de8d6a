/*
 * Sets up a BasePipeline over a four-stage PipelineChain: a FixedBuffer(0), a RetryWrapper(1) over
 * a ByteSource, a StreamFilter over a ByteSource, and a ConnectionHolder for the given
 * ConfigStore.
 */
package libs;

public class FramedPipeline extends BasePipeline {
   public FramedPipeline(ConfigStore configStore) {
      super(new PipelineChain(new FixedBuffer(0), new RetryWrapper(1, new ByteSource()), new StreamFilter(new ByteSource()), new ConnectionHolder(configStore)));
   }

   /**
    * The chain is identical to the first constructor's; only minFrameSize is also passed to the
    * base.
    */
   public FramedPipeline(ConfigStore configStore, int minFrameSize) {
      super(new PipelineChain(new FixedBuffer(0), new RetryWrapper(1, new ByteSource()), new StreamFilter(new ByteSource()), new ConnectionHolder(configStore)), minFrameSize);
   }
}
