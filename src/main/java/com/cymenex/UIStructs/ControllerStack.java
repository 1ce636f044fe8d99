/*
 * Keeps a phone-side mirror of the watch's window stack as a static list of StackItems, each
 * pairing a Controller with the OutMessage last sent for it. Pushes and replaces first load a
 * ResourceBundle for the controller's window, then queue and flush a message through PebbleIO; the
 * delivery listener marks the item synced and calls onPushed or onWindowReplaced. Incoming
 * messages reach the listener registered by init, which removes popped windows, resends windows on
 * request and forwards each message to the controllers on the stack. Pop requests only send
 * messages, and entries leave the list when the matching WindowPoppedInMessage comes back.
 */
package com.cymenex.UIStructs;

import android.content.Context;
import android.util.Log;

import com.cymenex.pebble.InMessage;
import com.cymenex.pebble.InMessageListener;
import com.cymenex.pebble.OutMessage;
import com.cymenex.pebble.OutMessageListener;
import com.cymenex.pebble.PebbleIO;
import com.cymenex.pebble.PopControllerMessage;
import com.cymenex.pebble.PopToWindowMessage;
import com.cymenex.pebble.PopWindowsInStackMessage;
import com.cymenex.pebble.PushWindowMessage;
import com.cymenex.pebble.ReplaceWindowMessage;
import com.cymenex.pebble.RequestResendWindowInMessage;
import com.cymenex.pebble.ResetMessage;
import com.cymenex.pebble.WindowPoppedInMessage;
import com.cymenex.util.AWException;
import com.cymenex.util.AWLog;

import java.util.ArrayList;

public class ControllerStack {
	public static Context storedContext;
	/**
	 * Index 0 is the bottom window and the last element is the top, as getTopController reads it.
	 */
	static ArrayList<StackItem> stack = new ArrayList<StackItem>();
	
	private static OutMessageListener pushWindowMessageListener= new OutMessageListener(){
		public void onMessageDelivered(Context c, OutMessage outMessage){
			for(int i=0; i<stack.size(); i++){
				// Matching is by reference, so only the exact message object stored on the item
				// counts; a delivery for an item already replaced or removed just logs.
				if( stack.get(i).message == outMessage ){
					stack.get(i).synced = true;
					stack.get(i).controller.onPushed(c);
					return;
				}
			}
			Log.e("CymenexJS", "No controller stack item matching sent message");
		}
		public void onMessageFailed(Context c, OutMessage outMessage){
			for(int i=0; i<stack.size(); i++){
				if( stack.get(i).message == outMessage ){
					Log.e("CymenexJS", "PushWindowMessage failed for " + stack.get(i).controller.getClass().getSimpleName());
					return;
				}	
			}
			Log.e("CymenexJS", "PushWindowMessage failed for unknown controller");
		}
	};
	
	private static OutMessageListener replaceWindowMessageListener= new OutMessageListener(){
		public void onMessageDelivered(Context c, OutMessage outMessage){
			// Unlike the push listener this does not stop at the first match, so every item still
			// holding this message is marked synced and notified.
			for(int i=0; i<stack.size(); i++){
				if( stack.get(i).message == outMessage ){
					stack.get(i).synced = true;
					stack.get(i).controller.onWindowReplaced(c);
				}
			}
		}
		public void onMessageFailed(Context c, OutMessage outMessage){
			try{
				// A message of another type fails the cast, and the exception is caught and
				// logged.
				ReplaceWindowMessage rwm = (ReplaceWindowMessage) outMessage;
				Log.e("CymenexJS", "ReplaceWindowMessage failed for window id " + rwm.getWindowIdToReplace());
			}catch(Exception e){AWException.log(e);}
		}
	};
	
	private static InMessageListener inMessageListener = new InMessageListener() {
		@Override
		public void onMessageReceived(Context c, InMessage m) {		
			// The class is compared exactly, so a subclass of either message type falls through to
			// the forwarding loop only.
			if( m.getClass() == WindowPoppedInMessage.class ){
				windowPopped( c, (WindowPoppedInMessage) m );
			}else if( m.getClass() == RequestResendWindowInMessage.class ){
				int windowId = ((RequestResendWindowInMessage) m).getWindowId();
				for( StackItem item : stack ){
					// hasOldWindowId lets a request for an id that a controller held before a
					// replacement still resend that controller's current window.
					if( item.controller!=null && (item.controller.getWindowId()==windowId || item.controller.hasOldWindowId(windowId)) ){
						updateController( c, item.controller, true );
					}
				}
			}
			// Runs after the pop handling, so a controller removed by windowPopped does not
			// receive the popped message here.
			for( int i=0; i<stack.size(); i++){
				stack.get(i).controller.onMessageReceived(c, m);
			}
		}
	};
	
	static public class StackItem{
		/**
		 * Stays false until the watch confirms delivery of the item's message.
		 */
		boolean synced = false;
		Controller controller;
		OutMessage message;
		public StackItem(Controller _controller, OutMessage _message){
			controller = _controller;
			message = _message;
		}
	}
	
	public static void init(Context context){
		storedContext = context;
		PebbleIO.registerInMessageListener(inMessageListener);
	}
	
	public static boolean containsController(Controller controller){
		for(int i=0; i<stack.size(); i++){
			if( stack.get(i).controller == controller ){
				return true;
			}
		}
		return false;
	}
	
	public static Controller getTopController(){
		if( stack.size()==0 ){
			return null;
		}else{
			return stack.get( stack.size()-1 ).controller;
		}
	}
	
	/**
	 * Returns the lowest matching entry, or null when no controller on the stack has that id.
	 */
	private static StackItem getStackItemFromControllerId(int controllerId){
		for(int i=0; i<stack.size(); i++){
			if( stack.get(i).controller.controllerId == controllerId ){
				return stack.get(i);
			}
		}
		return null;
	}
	
	/**
	 * Only clears the local list; no ResetMessage is sent, unlike resetWithController.
	 */
	public static void reset(Context c){
		stack.clear();
	}
	
	/**
	 * Returns null both for the bottom controller and for a controller not on the stack.
	 */
	public static Controller getControllerUnderController(Controller controller){
		for(int i=0; i<stack.size(); i++){
			if( stack.get(i).controller == controller ){
				if( i>0 ){
					return stack.get(i-1).controller;
				}else{
					return null;
				}
			}
		}
		return null;
	}
	
	public static Controller getFirstControllerOfType(Class controllerClass){
		for(int i=0; i<stack.size(); i++){
			// Exact class match, so subclasses of controllerClass are not returned.
			if( stack.get(i).controller.getClass() == controllerClass ){
				return stack.get(i).controller;
			}
		}
		return null;
	}
	
	public static ArrayList<Controller> getAllControllersOfType(Class controllerClass){
		ArrayList<Controller> retval = new ArrayList<Controller>();
		for(int i=0; i<stack.size(); i++){
			if( stack.get(i).controller.getClass() == controllerClass ){
				retval.add(stack.get(i).controller);
			}
		}
		return retval;
	}
	
	/**
	 * Nothing changes until the bundle loads; on a load failure the stack and watch are left
	 * untouched. For a reset the list is cleared and a ResetMessage queued ahead of the push, so
	 * the watch clears before the new window arrives.
	 */
	private static void pushControllerInternal(final Context c, final Controller controller, final boolean reset, final boolean animate){
		ResourceBundle.bundleForWindow(c, controller.getWindow(), new ResourceObserver(){
			public void onResourceLoaded(Object caller){
				if( reset ){
					stack.clear();
					PebbleIO.queueMessage(c, new ResetMessage());
				}
				StackItem stackItem = new StackItem(controller, null );
				PushWindowMessage message = new PushWindowMessage(c, (ResourceBundle) caller, animate, pushWindowMessageListener );
				// The message is stored before the item joins the stack, so the delivery listener
				// can find it by reference.
				stackItem.message = message;
				stack.add(stackItem);
			
				PebbleIO.queueMessage(c, message);
				PebbleIO.flushQueue(c);
				controller.storePushedWindowId();
			}
			public void onResourceFailedLoading(Object caller){
				Log.d("CymenexJS", "Can't push controller, failed loading resources");
			}
		});
	};
	
	public static void resetWithController(final Context c, final Controller controller){
		AWLog.d("Reset with controller (" + controller.getClass().getSimpleName() + ") w/ windowId " + controller.getWindow().getWindowId());
		pushControllerInternal(c, controller, true, false);
	}
	
	public static void pushController(final Context c, final Controller controller, final boolean animate){
		AWLog.d("Pushing controller (" + controller.getClass().getSimpleName() + ") w/ windowId " + controller.getWindow().getWindowId() );
		pushControllerInternal(c, controller, false, animate);
	};
	
	/**
	 * The existing entry is reused in place, keeping its stack position while its controller and
	 * message are swapped. For example, if the old controller was pushed as window 5, the new
	 * controller inherits old ids containing 5, so a later WindowPoppedInMessage for 5 still
	 * matches this entry.
	 */
	private static void internalReplaceController(final Context c, final StackItem oldStackEntry, final Controller newController,
			final boolean replaceLoadingWindow){
		final Controller oldController = oldStackEntry.controller;
		final int oldWindowId = oldController.getPushedWindowId();
		AWLog.e("Replacing controller (" + oldController.getClass().getSimpleName() + ") w/ window id " + oldWindowId);
		ResourceBundle.bundleForWindow(c, newController.getWindow(), new ResourceObserver(){
			public void onResourceLoaded(Object caller){
				ArrayList<Integer> oldWindowIds = oldController.getOldWindowIds();
				// The old controller's list is modified and handed to the new controller rather
				// than copied here.
				oldWindowIds.add( oldWindowId );
				newController.setOldWindowIds( oldWindowIds );			
				oldStackEntry.controller = newController;
				ReplaceWindowMessage replaceMessage = new ReplaceWindowMessage( c, oldWindowId, replaceLoadingWindow, (ResourceBundle) caller, replaceWindowMessageListener );
				oldStackEntry.message = replaceMessage;
				PebbleIO.queueMessage( c, replaceMessage );
				PebbleIO.flushQueue(c);
				newController.storePushedWindowId();
			}
			public void onResourceFailedLoading(Object caller){
				Log.d("CymenexJS", "Can't push controller, failed loading resources");
			}
		});
	}	
	
	public static void replaceController(final Context c, Controller oldController, final Controller newController,
			final boolean replaceLoadingWindow){
		final StackItem oldStackEntry = getStackItemFromControllerId(oldController.controllerId);
		if( oldStackEntry==null ){
			Log.e("CymenexJS", "Can't find controller to replace: " + oldController.controllerId);
			return;
		}
		internalReplaceController(c, oldStackEntry, newController, replaceLoadingWindow);
	}
	
	public static void updateController(final Context c, Controller newController, final boolean replaceLoadingWindow){
		// Looks up the entry by the new controller's own controllerId, so it replaces whichever
		// stacked controller shares that id.
		final StackItem oldStackEntry = getStackItemFromControllerId(newController.controllerId);
		if( oldStackEntry==null ){
			Log.e("CymenexJS", "Can't find controller to replace: " + newController.controllerId);
			return;
		}
		internalReplaceController(c, oldStackEntry, newController, replaceLoadingWindow);
	}
	
	public static void popToController(Context c, Integer controllerId, boolean animate){
		StackItem itemToPopTo = getStackItemFromControllerId(controllerId);
		if( itemToPopTo==null ){
			AWLog.e("Trying to pop to unrecognized controller " + controllerId );
			return;
		}
		// The local stack is not changed here; entries are removed as the watch reports each
		// popped window.
		PopToWindowMessage message = new PopToWindowMessage( itemToPopTo.controller.getWindow().getWindowId(), animate, null);
		PebbleIO.queueMessage(c, message);
		PebbleIO.flushQueue(c);
	}
	
	public static void popController(Context c, boolean animate){
		PebbleIO.queueMessage(c, new PopControllerMessage(animate, null));
		PebbleIO.flushQueue(c);
	}
	
	public static void popControllersInStack(Context c, ArrayList<Controller> controllersToPop){
		ArrayList<Integer> windowIds = new ArrayList<Integer>();
		for( Controller controller : controllersToPop ){
			windowIds.add( controller.getWindowId() );
		}
		PopWindowsInStackMessage message = new PopWindowsInStackMessage(windowIds, null);
		// Only queues the message; it goes out with the next flushQueue call.
		PebbleIO.queueMessage(c, message);
	}
	
	/**
	 * Searches from the top down and removes only the first entry whose current or old window id
	 * matches, after calling its onPopped. Synced entries above the match are logged as out of
	 * order but left in place, and an unknown id removes nothing.
	 */
	public static void windowPopped(Context c, WindowPoppedInMessage poppedMessage){
		//Iterate backwards
		for( int i=stack.size()-1; i>=0; i-- ){
			if( stack.get(i).controller.getWindow().windowId == poppedMessage.windowId || stack.get(i).controller.hasOldWindowId(poppedMessage.windowId) ){
				AWLog.d("Popping controller (" + stack.get(i).controller.getClass().getSimpleName() + ") w/ window id " + poppedMessage.windowId);
				stack.get(i).controller.onPopped(c, poppedMessage);
				stack.remove(i);
				return;
			}else{
				if( stack.get(i).synced ){
					AWLog.e("Out of order controller popping!");
				}
			}
		}
	}

}
