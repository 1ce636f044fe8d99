/*
 * Describes an animation of a layer's frame to targetRect after a delay over a duration with an
 * easing curve, fired by the trigger event. Its fields follow the EventAction data, then the start
 * and target rectangles.
 */
package com.cymenex.UIStructs;

import android.content.Context;

import java.nio.ByteBuffer;
import java.util.Random;

public class FrameAnimationAction extends EventAction{
	
	public enum AnimationCurve {
		LINEAR(0),
		EASE_IN(1),
		EASE_OUT(2),
		EASE_IN_OUT(3);
		
		byte value;
		AnimationCurve(int _value){
			value = (byte) _value;
		}
		public byte value(){
			return value;
		}
	}
	
	int targetLayerId;
	short delay;
	short duration;
	byte curve;
	int animationId;
	boolean useStartRect;
	
	Rect startRect;
	Rect targetRect;
	
	public FrameAnimationAction(Event _event, int _targetLayerId, short _delay, short _duration, Rect _targetRect){
		super(_event);
		targetLayerId = _targetLayerId;
		delay = _delay;
		duration = _duration;
		// Defaults to ease-in-out until setAnimationCurve is called.
		curve = AnimationCurve.EASE_IN_OUT.value();
		
		Random r = new Random();
		// A random int, so two actions can get the same id by chance.
		animationId = r.nextInt();
		
		useStartRect = false;
		// An empty start rect is still written when unused, with the flag byte set to 0.
		startRect = new Rect();
		targetRect = _targetRect;
		if( targetRect==null ){
			throw new NullPointerException("targetRect in FrameAnimationAction can't be null");
		}
	}
	
	public void setStartRect(Rect _startRect){
		startRect = _startRect;
		useStartRect = true;
	}
	
	public void setAnimationCurve(AnimationCurve _animationCurve){
		curve = _animationCurve.value();
	}
	
	public int getAnimationId(){
		return animationId;
	}
	
	public void serialize(Context c, ByteBuffer buffer){
		super.serialize(c, buffer);
		buffer.putInt(targetLayerId);
		buffer.putShort(delay);
		buffer.putShort(duration);
		buffer.put(curve);
		buffer.put( (byte)(useStartRect ? 1 : 0) );
		// Two zero bytes of padding after the curve and flag bytes.
		buffer.putShort((short) 0);
		buffer.putInt(animationId);
		// If setStartRect was given null, an empty Rect is written while the flag stays 1.
		if( startRect == null ){
			startRect = new Rect();
		}
		startRect.serialize(buffer);
		targetRect.serialize(buffer);
	}
	
	public short calcStructSize(){
		short size = super.calcStructSize();
		size += Rect.structSize() * 2;
		// 16 counts the layer id (4), delay (2), duration (2), curve (1), flag (1), padding (2)
		// and animation id (4).
		size += 16;
		return size;
	}

	@Override
	protected short getStructId() {
		return StructType.FRAME_ANIMATION_ACTION.id();
	}
}
