package com.norletor.kappprotocol.core;

/**
 * Mirror of the "SnapshotCreatorConfigurator" entity within the IDL model.
 *
 */
public class SnapshotCreatorConfiguratorBridge {
	// Variables
	//

    /**
     * The native (local/remote) handler of the class
     */
    long nativeHandle = 0;
	
	// Native methods
	//

   /**
    * @param nativeHandle of the native object
    */
   static native void freeNativeHandle(long nativeHandle);
   
   // Proxy methods
   //

   /**
    * Release the native pointer of the instance.
    */
   public final void releaseNativeHandle() {
       if (nativeHandle != 0) {
           freeNativeHandle(nativeHandle);
           nativeHandle = 0;
       }
   }

   @Override
   protected void finalize() throws Throwable {
       super.finalize();
       releaseNativeHandle();
   }


}
