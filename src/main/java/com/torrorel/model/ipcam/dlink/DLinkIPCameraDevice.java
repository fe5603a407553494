/*
 * Models a D-Link IP camera as a Device that holds a single channel, whose concrete class and
 * setup URLs come from a per-model table. When the class loads, the table is indexed by model name
 * into _mapping. fnCheckSupportType and the constructor look up the model, while setConfigString
 * and reset look up getType(). setConnectionString must run before setConfigString, sync and
 * reset, because they build their URLs from the stored host. sync and reset each start their own
 * thread, block on HTTP requests there, and report reset outcomes through an optional listener;
 * playback and recording calls do nothing or return null.
 */
package com.torrorel.model.ipcam.dlink;

import com.jalsalor.utils.BitArrayBufferEx;
import com.torrorel.model.Channel;
import com.torrorel.model.Device;
import com.torrorel.model.sources.dnr.dlink.ApproClientDefines;
import com.torrorel.service.HTTPRequestHelper;
import com.torrorel.service.HTTPRequestHelperWithAuth;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutionException;

/**
 * Each instance owns one channel, built in the constructor from the model's channel type, and
 * forwards name, connection and config settings to it.
 */
public class DLinkIPCameraDevice extends Device {

	// {model, channel type, reboots after reset, config path, alternate config path}
	public static Object[][] _configMapping = {
		 {"DCS-2103" ,  1 , false , "/config/video.cgi?profileid=2&resolution=640x360&viewwindow=640x360&codec=H.264&framerate=7&qualitymode=CBR&bitrate=512K" ,  "/config/video.cgi?profileid=2&resolution=640x480&viewwindow=640x480&codec=H.264&framerate=7&qualitymode=CBR&bitrate=512K"}
		,{"DCS-2132" ,  1 , false , "/config/video.cgi?profileid=2&resolution=640x360&codec=H.264&framerate=7&bitrate=512K" ,  "/config/video.cgi?profileid=2&resolution=640x480&codec=H.264&framerate=7&bitrate=512K"}
		,{"DCS-2130" ,  1 , false , "/config/video.cgi?profileid=2&resolution=640x360&codec=H.264&framerate=7&bitrate=512K" ,  "/config/video.cgi?profileid=2&resolution=640x480&codec=H.264&framerate=7&bitrate=512K"}
		,{"DCS-2132L" ,  1 , false , "/config/video.cgi?profileid=2&resolution=640x360&codec=H.264&framerate=7&bitrate=512K" ,  "/config/video.cgi?profileid=2&resolution=640x480&codec=H.264&framerate=7&bitrate=512K"}
		,{"DCS-2210" ,  1 , false , "/config/video.cgi?profileid=2&resolution=640x480&viewwindow=640x480&codec=H.264&framerate=7&qualitymode=CBR&bitrate=512K" ,  "/config/video.cgi?profileid=2&resolution=640x360&viewwindow=640x360&codec=H.264&framerate=7&qualitymode=CBR&bitrate=512K"}
		,{"DCS-2121" ,  2 , false , "/config/video.cgi?profileid=2&resolution=704x480&codec=MJPEG&framerate=5&quality=3" ,  ""}
		,{"DCS-2230" ,  1 , false , "/config/video.cgi?profileid=2&resolution=640x360&codec=H.264&framerate=7&bitrate=512K" ,  "/config/video.cgi?profileid=2&resolution=640x480&codec=H.264&framerate=7&bitrate=512K"}
		,{"DCS-3112" ,  1 , false , "/config/video.cgi?profileid=2&resolution=640x480&viewwindow=640x480&codec=H.264&framerate=7&qualitymode=CBR&bitrate=512K" ,  "/config/video.cgi?profileid=2&resolution=640x360&viewwindow=640x360&codec=H.264&framerate=7&qualitymode=CBR&bitrate=512K"}
		,{"DCS-3410" ,  3 , false , "/config/video.cgi?profileid=2&resolution=704x480&codec=MJPEG&framerate=5&quality=3" ,  "/config/video.cgi?profileid=2&resolution=704x576&codec=MJPEG&framerate=5&quality=3"}
		,{"DCS-3411" ,  1 , true , "/config/video.cgi?profileid=2&resolution=640x480&codec=H264&framerate=5&bitrate=512" ,  "/config/video.cgi?profileid=2&resolution=640x576&codec=H264&framerate=5&bitrate=512"}
		,{"DCS-3430" ,  1 , true , "/config/video.cgi?profileid=2&resolution=640x480&codec=H264&framerate=5&bitrate=512" ,  "/config/video.cgi?profileid=2&resolution=640x576&codec=H264&framerate=5&bitrate=512"}
		,{"DCS-3710B1" ,  1 , false , "/config/video.cgi?profileid=2&resolution=640x480&codec=H.264&framerate=7&bitrate=512K" ,  "/config/video.cgi?profileid=2&resolution=640x360&codec=H.264&framerate=7&bitrate=512K"}
		,{"DCS-3715" ,  3 , false , "/config/video.cgi?profileid=2&resolution=640x360&codec=MJPEG&framerate=5&quality=3" ,  ""}
		,{"DCS-3716" ,  1 , false , "/config/video.cgi?profileid=2&resolution=640x360&viewwindow=640x360&codec=H.264&framerate=7&qualitymode=CBR&bitrate=512K" ,  "/config/video.cgi?profileid=2&resolution=640x480&viewwindow=640x480&codec=H.264&framerate=7&qualitymode=CBR&bitrate=512K"}
		,{"DCS-5211L" ,  1 , false , "/config/video.cgi?profileid=2&resolution=640x352&codec=H264&framerate=5&qualitymode=CBR&bitrate=512"  ,  ""}
		,{"DCS-5222L" ,  1 , false , "/config/video.cgi?profileid=2&resolution=640x352&codec=H264&framerate=5&bitrate=512"  ,  ""}
		,{"DCS-5230" ,  3 , true , "/config/video.cgi?profileid=2&resolution=640x480&codec=MJPEG&framerate=5&quality=75" ,  ""}
		,{"DCS-5605" ,  1 , false , "/config/video.cgi?profileid=2&resolution=704x480&codec=H264&framerate=5&bitrate=512" ,  "/config/video.cgi?profileid=2&resolution=704x576&codec=H264&framerate=5&bitrate=512"}
		,{"DCS-5635" ,  1 , false , "/config/video.cgi?profileid=2&resolution=704x480&codec=H264&framerate=5&bitrate=512" ,  "/config/video.cgi?profileid=2&resolution=704x576&codec=H264&framerate=5&bitrate=512"}
		,{"DCS-6010L" ,  2 , false , "/config/video.cgi?profileid=2&resolution=800x600&codec=MJPEG&framerate=7&quality=3" ,  ""}
		,{"DCS-6112" ,  3 , false , "/config/video.cgi?profileid=2&resolution=640x360&codec=MJPEG&framerate=5&quality=3" ,  ""}
		,{"DCS-6113" ,  3 , false , "/config/video.cgi?profileid=2&resolution=640x360&codec=MJPEG&framerate=5&quality=3" ,  ""}
		,{"DCS-6410" ,  3 , false , "/config/video.cgi?profileid=2&resolution=704x480&codec=MJPEG&framerate=5&quality=75" ,  "/config/video.cgi?profileid=2&resolution=704x576&codec=MJPEG&framerate=5&quality=75"}
		,{"DCS-6510" ,  1 , false , "/vb.htm?language=ie&profile2format=H.264&profile2resolution=640x480&profile2view=640x480&profile2rate=7&profile2qmode=0&profile2bps=512K&profile2quality=0&videocodec=3"  ,  ""}
		,{"DCS-6511" ,  1 , false , "/vb.htm?language=ie&profile2format=H.264&profile2resolution=640x480&profile2view=640x480&profile2rate=7&profile2qmode=0&profile2bps=512K&profile2quality=0&videocodec=1"  ,  ""}
		,{"DCS-6818B1" ,  1 , false , "/config/video.cgi?profileid=2&resolution=720x480&codec=H.264&framerate=7&bitrate=512K" ,  "/config/video.cgi?profileid=2&resolution=720x576&codec=H.264&framerate=7&bitrate=512K"}
		,{"DCS-7010L" ,  1 , false , "/config/video.cgi?profileid=2&resolution=640x480&codec=H.264&framerate=7&bitrate=512K" ,  "/config/video.cgi?profileid=2&resolution=640x360&codec=H.264&framerate=7&bitrate=512K"}
		,{"DCS-7110" ,  3 , false , "/config/video.cgi?profileid=2&resolution=640x400&codec=MJPEG&framerate=5&quality=3" ,  ""}
		,{"IP8332" ,  3 , false , "/config/video.cgi?profileid=2&resolution=640x400&codec=MJPEG&framerate=5&quality=3" ,  ""}
		,{"DCS-7410" ,  3 , true , "/config/video.cgi?profileid=2&resolution=704x480&codec=MJPEG&framerate=5&quality=75" ,  "/config/video.cgi?profileid=2&resolution=720x576&codec=MJPEG&framerate=5&quality=75"}
		,{"DCS-7413" ,  1 , false , "/config/video.cgi?profileid=2&resolution=640x360&viewwindow=640x360&codec=H.264&framerate=7&qualitymode=CBR&bitrate=512K" ,  "/config/video.cgi?profileid=2&resolution=640x480&viewwindow=640x480&codec=H.264&framerate=7&qualitymode=CBR&bitrate=512K"}
		,{"DCS-7510" ,  3 , true , "/config/video.cgi?profileid=2&resolution=704x480&codec=MJPEG&framerate=5&quality=75" ,  "/config/video.cgi?profileid=2&resolution=720x576&codec=MJPEG&framerate=5&quality=75"}
		,{"DVS-310-1" ,  1 , false , "/vb.htm?language=ie&profile2format=H.264&profile2resolution=720x480&profile2view=720x480&profile2rate=7&profile2qmode=0&profile2bps=512K&profile2quality=0&videocodec=1" ,  ""}
		,{"DCS-930L" ,  2 , false , "/image.cgi?videoresolution=2&compressionrate=2&framerate=5&configreboot=no" ,  ""}
		,{"DCS-932L(A1)" ,  2 , false , "" ,  ""}
		,{"DCS-942L" ,  3 , false , "/config/video.cgi?profileid=1&resolution=640x480&codec=MJPEG&framerate=5&quality=3" ,  ""}
		,{"DCS-930" ,  2 , false , "" ,  ""}
		,{"DCS-932" ,  2 , false , "" ,  ""}
		,{"DCS-932L" ,  2 , false , "" ,  ""}
		,{"DCS-942" ,  3 , false , "/config/video.cgi?profileid=1&resolution=640x480&codec=MJPEG&framerate=5&quality=3" ,  ""}
		,{"DCS-2102" ,  2 , false , "/config/video.cgi?profileid=2&resolution=704x480&codec=MJPEG&framerate=5&quality=3" ,  ""}
		,{"DCS-6112V" ,  3 , false , "/config/video.cgi?profileid=2&resolution=640x360&codec=MJPEG&framerate=5&quality=3" ,  ""}
		,{"DCS-6113V" ,  3 , false , "/config/video.cgi?profileid=2&resolution=640x360&codec=MJPEG&framerate=5&quality=3" ,  ""}
		,{"DCS-6616A1" ,  1 , false , "/config/video.cgi?profileid=2&resolution=720x480&codec=H.264&framerate=7&bitrate=512K" ,  "/config/video.cgi?profileid=2&resolution=720x576&codec=H.264&framerate=7&bitrate=512K"}
		,{"DCS-6817B1" ,  1 , false , "/config/video.cgi?profileid=2&resolution=720x480&codec=H.264&framerate=7&bitrate=512K" ,  "/config/video.cgi?profileid=2&resolution=720x576&codec=H.264&framerate=7&bitrate=512K"}
		,{"DCS-3010" ,  1 , false , "/config/video.cgi?profileid=2&resolution=640x400&codec=H264&framerate=8&bitrate=512K" ,  ""}
		,{"DCS-6616" ,  1 , false , "/config/video.cgi?profileid=2&resolution=720x480&codec=H.264&framerate=7&bitrate=512K" ,  "/config/video.cgi?profileid=2&resolution=720x576&codec=H.264&framerate=7&bitrate=512K"}
		,{"DCS-931L" ,  2 , false , "" ,  	""}
		,{"DCS-933L" ,  2 , false , "" ,  	""}
		,{"DCS-2136L" ,  1 , false , "/config/video.cgi?profileid=2&resolution=640x360&codec=H.264&framerate=7&bitrate=512K" ,  "/config/video.cgi?profileid=2&resolution=640x480&codec=H.264&framerate=7&bitrate=512K"}
		,{"DCS-6815B1" ,  1 , false , "/config/video.cgi?profileid=2&resolution=720x480&codec=H.264&framerate=7&bitrate=512K" ,  "/config/video.cgi?profileid=2&resolution=720x576&codec=H.264&framerate=7&bitrate=512K"}
		,{"DCS-6915" ,  3 , false , "/cgi-bin/admin/param.cgi?action=update&Image.I0.Appearance.Resolution=vga,vga,vga,vga&Framerate.H264=15&Framerate.H264_2=15&Framerate.H264_3=15&Framerate.Mjpeg=15&Image.I0.Appearance.H264Bitrate=512&Image.I0.Appearance.H264_2Bitrate=512&Image.I0.Appearance.H264_3Bitrate=512&Image.I0.Appearance.MjpegQfactor=60"  ,  ""}
		,{"DCS-2332L" ,  1 , false , "/config/video.cgi?profileid=2&resolution=640x360&viewwindow=640x360&codec=H.264&framerate=7&qualitymode=CBR&bitrate=512K" ,  "/config/video.cgi?profileid=2&resolution=640x480&viewwindow=640x480&codec=H.264&framerate=7&qualitymode=CBR&bitrate=512K"}
		,{"DCS-6210" ,  1 , false , "/config/video.cgi?profileid=2&resolution=640x480&viewwindow=640x480&codec=H.264&framerate=7&qualitymode=CBR&bitrate=512K" ,  "/config/video.cgi?profileid=2&resolution=640x360&viewwindow=640x360&codec=H.264&framerate=7&qualitymode=CBR&bitrate=512K"}
		,{"DCS-7513" ,  1 , false , "/config/video.cgi?profileid=2&resolution=640x360&viewwindow=640x360&codec=H.264&framerate=7&qualitymode=CBR&bitrate=512K" ,  "/config/video.cgi?profileid=2&resolution=640x480&viewwindow=640x480&codec=H.264&framerate=7&qualitymode=CBR&bitrate=512K"}
		,{"DCS-5010L" ,  2 , false , "/setSystemStream?ReplySuccessPage=video.htm&ReplyErrorPage=errrcam.htm&VideoResolution264=2&FrameRate264=10&BitRate264=6&&VideoResolution=2&FrameRate=7&CompressionRate=2&&LightFrequency=0&ConfigSystemStream=Save"  ,  ""}
		,{"DCS-5020L" ,  2 , false , "/image.cgi?VideoResolution264=2&FrameRate264=10&BitRate264=4&VideoResolution=2&CompressionRate=2&FrameRate=0&ViewMode=3&BrightnessControl=64&ContrastControl=64&SaturationControl=64&LightFrequency=2&Mirror=0&AntiFlickerEnable=0&ConfigReboot=No" ,  "" }
		,{"DCS-6513" ,  1 , false , "/config/video.cgi?profileid=2&codec=H.264&resolution=640x480&framerate=7&qualitymode=CBR&bitrate=1M" ,  "/config/video.cgi?profileid=2&codec=H.264&resolution=640x360&framerate=7&qualitymode=CBR&bitrate=1M"}
		,{"DCS-5615" ,  3 , false , "/config/video.cgi?profileid=2&resolution=640x360&codec=MJPEG&framerate=5" ,  ""}
		,{"DCS-6004L" ,  1 , false , "/config/video.cgi?profileid=2&resolution=640x480&codec=H264&framerate=5&bitrate=512" ,  ""}
		,{"DCS-2330L" ,  1 , false , "/config/video.cgi?profileid=2&codec=H.264&resolution=640x360&framerate=7&qualitymode=CBR&bitrate=512K" ,  "/config/video.cgi?profileid=2&codec=H.264&resolution=640x480&framerate=7&qualitymode=CBR&bitrate=512K"}
		,{"DCS-2132LB1" ,  1 , false , "/config/video.cgi?profileid=2&codec=H.264&resolution=640x480&framerate=7&qualitymode=CBR&bitrate=512K" ,  "/config/video.cgi?profileid=2&codec=H.264&resolution=640x360&framerate=7&qualitymode=CBR&bitrate=512K"}
		,{"DCS-5222LB1" ,  1 , false , "/config/video.cgi?profileid=2&codec=H.264&resolution=640x360&framerate=7&qualitymode=CBR&bitrate=512K&quality=2" ,  "/config/video.cgi?profileid=2&codec=H.264&resolution=640x480&framerate=7&qualitymode=CBR&bitrate=512K&quality=2"}
		,{"DCS-7110B1" ,  3 , false , "/config/video.cgi?profileid=2&resolution=640x360&codec=MJPEG&framerate=5&quality=3&qualitymode=Fixquality" ,  ""}
		,{"DCS-7413B1" ,  1 , false , "/config/video.cgi?profileid=2&resolution=640x360&viewwindow=640x360&codec=H.264&framerate=7&qualitymode=CBR&bitrate=512K" ,  "/config/video.cgi?profileid=2&resolution=640x480&viewwindow=640x480&codec=H.264&framerate=7&qualitymode=CBR&bitrate=512K"}
		,{"DCS-6113VB1" ,  3 , false , "/config/video.cgi?profileid=2&resolution=640x360&codec=MJPEG&framerate=5&quality=3" ,  "/config/video.cgi?profileid=2&resolution=640x567&codec=MJPEG&framerate=5&quality=3"}
		,{"DCS-6112B1" ,  3 , false , "/config/video.cgi?profileid=2&resolution=640x360&codec=MJPEG&framerate=5&quality=3" ,  "/config/video.cgi?profileid=2&resolution=640x567&codec=MJPEG&framerate=5&quality=3"}
		,{"DCS-6113B1" ,  3 , false , "/config/video.cgi?profileid=2&resolution=640x360&codec=MJPEG&framerate=5&quality=3" ,  "/config/video.cgi?profileid=2&resolution=640x567&codec=MJPEG&framerate=5&quality=3"}
		,{"DCS-3511" ,  1 , false , "/config/video.cgi?profileid=2&resolution=640x400&codec=H264&framerate=5&bitrate=512" ,  ""}
		,{"DCS-930LB1" ,  3 , false , "/image.cgi?videoresolution=2&compressionrate=2&framerate=5&configreboot=no" ,  ""}
		,{"DCS-932LB1" ,  3 , false , "/image.cgi?videoresolution=2&compressionrate=2&framerate=5&configreboot=no" ,  ""}
		,{"DCS-942LB1" ,  1 , false , "/config/video.cgi?profileid=2&resolution=640x480&codec=H264&framerate=5&bitrate=512" ,  ""}
		,{"DCS-6004L" ,  1 , false , "/config/video.cgi?profileid=2&resolution=640x480&codec=H264&framerate=5&bitrate=512" ,  ""}
		,{"DCS-6115" ,  1 , false , "/config/video.cgi?profileid=2&resolution=640x360&codec=H.264&goplength=7&framerate=7&qualitymode=CBR&bitrate=512K" ,  "/config/video.cgi?profileid=2&resolution=640x480&codec=H.264&goplength=7&framerate=7&qualitymode=CBR&bitrate=512K"}
		,{"DCS-6314" ,  1 , false , "/config/video.cgi?profileid=2&resolution=640x360&codec=H.264&framerate=7&qualitymode=CBR&bitrate=512K" ,  "/config/video.cgi?profileid=2&resolution=640x480&codec=H.264&framerate=7&qualitymode=CBR&bitrate=512K"}
		,{"DCS-6315" ,  1 , false , "/config/video.cgi?profileid=2&resolution=640x360&codec=H.264&goplength=7&framerate=7&qualitymode=CBR&bitrate=512K" ,  "/config/video.cgi?profileid=2&resolution=640x480&codec=H.264&goplength=7&framerate=7&qualitymode=CBR&bitrate=512K"}
		,{"DCS-7000L" ,  1 , false , "/config/video.cgi?profileid=2&resolution=640x360&codec=H264&framerate=7&qualitymode=CBR&bitrate=512K" ,  "/config/video.cgi?profileid=2&resolution=640x480&codec=H264&framerate=7&qualitymode=CBR&bitrate=512K"}
		,{"DCS-6045LKT" ,  1 , false , "" ,  ""}
		,{"DCS-2310L" ,  1 , false , "/config/video.cgi?profileid=2&resolution=640x360&codec=H.264&framerate=7&qualitymode=CBR&bitrate=512K" ,  "/config/video.cgi?profileid=2&resolution=640x480&codec=H.264&framerate=7&qualitymode=CBR&bitrate=512K"}
		,{"DCS-2310LB" ,  1 , false , "/config/video.cgi?profileid=2&resolution=640x360&codec=H.264&framerate=7&qualitymode=CBR&bitrate=512K" ,  "/config/video.cgi?profileid=2&resolution=640x480&codec=H.264&framerate=7&qualitymode=CBR&bitrate=512K"}
		,{"DCS-6045L" ,  2 , false , "/image.cgi?VideoResolution264=2&FrameRate264=10&BitRate264=4&VideoResolution=2&CompressionRate=2&FrameRate=7&ViewMode=3&BrightnessControl=64&ContrastControl=64&SaturationControl=64&LightFrequency=1&Mirror=0&AntiFlickerEnable=0&configreboot=no" ,  ""}
		,{"DCS-6212L" ,  1 , false , "/config/video.cgi?profileid=2&resolution=640x360&viewwindow=640x360&codec=H.264&framerate=7&qualitymode=CBR&bitrate=512K" ,  "/config/video.cgi?profileid=2&resolution=640x480&viewwindow=640x480&codec=H.264&framerate=7&qualitymode=CBR&bitrate=512K"}
		,{"DCS-4602EV" ,  1 , false , "/config/video.cgi?profileid=2&resolution=640x480&viewwindow=640x480&codec=H264&framerate=7&bitrate=512" ,  "/config/video.cgi?profileid=2&resolution=640x360&viewwindow=640x360&codec=H264&framerate=7&bitrate=512"}
		,{"DCS-3530" ,  1 , true , "/config/video.cgi?profileid=2&resolution=640x400&viewwindow=640x400&codec=H264&framerate=8&qualitymode=CBR&bitrate=512K&quality=50" ,  ""}
		,{"DCS-4701E" ,  1 , false , "/config/video.cgi?profileid=2&resolution=640x360&codec=H264&framerate=7&qualitymode=CBR&bitrate=512" ,  "/config/video.cgi?profileid=2&resolution=640x480&codec=H264&framerate=7&qualitymode=CBR&bitrate=512"}
		,{"DCS-4201" ,  1 , false , "/config/video.cgi?profileid=2&resolution=640x360&codec=H264&framerate=7&qualitymode=CBR&bitrate=512" ,  "/config/video.cgi?profileid=2&resolution=640x480&codec=H264&framerate=7&qualitymode=CBR&bitrate=512"}
		,{"DCS-4802E" ,  1 , false , "/config/video.cgi?profileid=2&resolution=640x360&viewwindow=640x360&codec=H264&framerate=7&qualitymode=CBR&bitrate=512" ,  "/config/video.cgi?profileid=2&resolution=640x480&viewwindow=640x360&codec=H264&framerate=7&qualitymode=CBR&bitrate=512"}
		,{"DCS-7513B" ,  5 , false , "/config/video.cgi?profileid=2&resolution=640x360&viewwindow=640x360&codec=H264&framerate=7&qualitymode=CBR&bitrate=512" ,  "/config/video.cgi?profileid=2&resolution=640x480&viewwindow=640x480&codec=H264&framerate=7&qualitymode=CBR&bitrate=512"}
		,{"DCS-6511B" ,  5 , false , "/config/video.cgi?profileid=2&resolution=640x360&viewwindow=640x360&codec=H.264&framerate=7&qualitymode=CBR&bitrate=512K" ,  "/config/video.cgi?profileid=2&resolution=640x480&viewwindow=640x480&codec=H.264&framerate=7&qualitymode=CBR&bitrate=512K"}
		,{"DCS-6517B" ,  5 , false , "/config/video.cgi?profileid=2&resolution=640x360&viewwindow=640x360&codec=H264&framerate=7&qualitymode=CBR&bitrate=512" ,  "/config/video.cgi?profileid=2&resolution=640x480&viewwindow=640x480&codec=H264&framerate=7&qualitymode=CBR&bitrate=512"}
		,{"DCS-7517B" ,  5 , false , "/config/video.cgi?profileid=2&resolution=640x360&viewwindow=640x360&codec=H264&framerate=7&qualitymode=CBR&bitrate=512" ,  "/config/video.cgi?profileid=2&resolution=640x480&viewwindow=640x480&codec=H264&framerate=7&qualitymode=CBR&bitrate=512"}
		,{"DCS-4603" ,  1 , false , "/config/video.cgi?profileid=2&resolution=640x360&codec=H264&framerate=7&bitrate=512&qualitymode=CBR" ,  "/config/video.cgi?profileid=2&resolution=640x480&codec=H264&framerate=7&bitrate=512&qualitymode=CBR"}
		,{"DCS-4622" ,  1 , false , "/config/video.cgi?profileid=2&resolution=640x512&qualitymode=CBR&codec=H264&bitrate=500" ,  ""}
		,{"DCS-4703E" ,  1 , false , "/config/video.cgi?profileid=2&resolution=640x360&codec=H264&framerate=7&bitrate=512&qualitymode=CBR" ,  "/config/video.cgi?profileid=2&resolution=640x480&codec=H264&framerate=7&bitrate=512&qualitymode=CBR"}
		,{"UNKNOWN" ,  1 , false , "" ,  ""}
	};
	
	/**
	 * Index of _configMapping rows keyed by the exact, case-sensitive model string in column 0, so
	 * every lookup below is a single hash probe. The value is the row array itself, so index 1 is
	 * the channel type, index 2 the reboot flag, and indexes 3 and 4 the two paths.
	 */
	public static Hashtable<String,Object[]> _mapping = new Hashtable<String, Object[]>();
	static{
		// Rows are inserted in table order, so if a model string appears in more than one row, the
		// later row replaces the earlier one. "DCS-6004L" is listed twice with identical rows, so
		// the result is the same either way.
		for (int ii=0;ii<_configMapping.length;ii++){
			_mapping.put(_configMapping[ii][0].toString(), _configMapping[ii]);
		}
	}
	
	/**
	 * True only for an exact key match. "UNKNOWN" is itself a row, so it counts as supported, but
	 * "dcs-2121" does not match "DCS-2121".
	 */
	public static boolean fnCheckSupportType(final String type){
		return _mapping.containsKey(type);
	}
	
	public static boolean fnVerifyPermission(String ipAddress){
		Properties pro = null;
		try {
			pro = new HTTPRequestHelperWithAuth().execute(new String[] {"http://"+ipAddress}).get();
		} catch (InterruptedException e) {
			// An interruption or a failed request leaves pro null, so the method reports false
			// instead of throwing.
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		
		return pro != null;
	}
	
	private String _host;
	private String _model;
	private ArrayList<Channel> _Channels;
	/**
	 * The single channel, also held as the only element of _Channels. sync casts it to
	 * DLinkIPCameraChannel to push capabilities and presets into it.
	 */
	private Channel _Channel;
	
	/**
	 * Callbacks invoked from the background thread started by reset, not from the caller's thread.
	 */
	public static interface OnDeviceResetListener{
		void DeviceRebooting(Device device);
		void DeviceResetFail(Device device);
	}
	/**
	 * Read once, when a reset finishes, so a listener set or cleared while a reset is in flight
	 * affects only that reset's final callback.
	 */
	private OnDeviceResetListener _resetListener;
	
	/**
	 * Picks the channel class from column 1 of the model's row. Example: "DCS-3410" maps to 3, so
	 * it gets DLinkIPCameraChannelType3. A model missing from the table keeps the default of 1.
	 * Type 1, and any value without its own case, falls to the default DLinkIPCameraChannel.
	 */
	private Channel fnCreateChannelFromModel(String model) {
		Channel output;
		// Column 1 holds autoboxed int literals, which is why the cast below is to Integer.
		Integer channelType = 1;
		if (_mapping.containsKey(model)) 
			channelType = (Integer) _mapping.get(model)[1];
		switch(channelType){
		case 2:	
			output = new DLinkIPCameraChannelType2();
			break;
		case 3:
			output = new DLinkIPCameraChannelType3();
			break;
		// No row in the table uses type 4, so this branch is reached only if such a row is added.
		case 4:
			output = new DLinkIPCameraChannelType4();
			break;
		case 5:
			output = new DLinkIPCameraChannelType5();
			break;
		default:
			output = new DLinkIPCameraChannel();
		}
		return output;
	}
	
	/**
	 * The model decides the channel class here, but setConfigString and reset later look up
	 * getType() instead, so both keys need a row in the table.
	 */
	public DLinkIPCameraDevice(String model) {
		_model = model;
		_Channels = new ArrayList<Channel>();
		_Channel = fnCreateChannelFromModel(_model);
		// The channel is linked back to this device before activation, so anything it does in
		// active() can already reach its device.
		_Channel.setDevice(this);
		_Channels.add(_Channel);
		// The channel is activated at construction, before any connection string is set; active()
		// below activates it again.
		_Channel.active();
	}
	
	@Override
	public List<Channel> getChannels() {
		// Returns the internal list, not a copy, so changes made by a caller are seen by active
		// and destory.
		return _Channels;
	}
	
	@Override
	public void setName(String value) {
		super.setName(value);
		// The device name is copied to the channel so both show the same label.
		_Channel.setName(value);
	}
	
	@Override
	public void setConnectionString(String value) {
		super.setConnectionString(value);
		_host = value;
		// The channel receives the same bare host string.
		_Channel.setConnectionString(_host);
	}
	
	@Override
	public void setConfigString(String value) {
		super.setConfigString(value);
		Object[] configs = _mapping.get(getType());
		_Channel.setConfigString("http://"+_host+configs[3].toString() + "|http://"+_host+configs[4].toString());
	}
	
	@Override
	public void sync() {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				String URL_INFO = "http://" + _host + "/common/info.cgi";
				String URL_PRESET = "http://" + _host + "/config/ptz_preset_list.cgi";
				
				try {
					// get() blocks this worker thread until the info request returns. If it
					// throws, the preset request below is skipped entirely.
					Properties infoProp = new HTTPRequestHelper().execute(new String[] {URL_INFO}).get();
					((DLinkIPCameraChannel)_Channel).updateCapability(infoProp);
					// Presets are fetched only after the capabilities have been applied. Any
					// exception from either step, including a failed cast, lands in the catch
					// below.
					Properties presetsProp = new HTTPRequestHelper().execute(new String[] {URL_PRESET}).get();
					((DLinkIPCameraChannel)_Channel).updatePresets(presetsProp);
				}catch (Exception e) {
					e.printStackTrace();
				}
				// Outside the try, so the channel is synced even when both fetches failed.
				_Channel.sync();
			}
		}).start();
		
	}
	
	@Override
	public void reset() {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					Object[] configs = _mapping.get(getType());
					String url;
					Properties prop = null;
					// An empty primary path sends nothing and leaves prop null, which is reported
					// as a failure below. Example: "DCS-930" has both paths empty, so its reset
					// always ends in DeviceResetFail when a listener is set.
					if (!configs[3].equals("")) {
						url = "http://"+_host+configs[3].toString();
						// Only the primary request's result decides success. The alternate request
						// starts after this get() returns.
						prop = new HTTPRequestHelper().execute(new String[] {url}).get();
					}
					
					if (!configs[4].equals("")) {
						url = "http://"+_host+configs[4].toString();
						// The alternate path is sent second, and its result is discarded, so its
						// outcome never affects the callback.
						new HTTPRequestHelper().execute(new String[] {url}).get();
					}
					
					// Copied to a local so the null check and the call below use the same listener
					// even if setOnResetListener runs meanwhile.
					OnDeviceResetListener listener = _resetListener;
					if (listener != null) {
						// A null primary result means failure. A non-null result calls
						// DeviceRebooting only when column 2 is true. Example: "DCS-3411" is true
						// and gets the rebooting callback, while "DCS-2121" is false and gets no
						// callback at all.
						if (prop == null)
							listener.DeviceResetFail(DLinkIPCameraDevice.this);
						else if ((Boolean) configs[2] == true)
							listener.DeviceRebooting(DLinkIPCameraDevice.this);
					}
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	/**
	 * Replaces any previous listener; passing null turns off reset notifications.
	 */
	public void setOnResetListener(OnDeviceResetListener listener) {
		_resetListener = listener;
	}
	
	@Override
	public void setRecordingAuto(int chNumber) {}
	
	@Override
	public BitArrayBufferEx getRecordedDays(int channelNO, int year, int month) {
		// Always null, so callers must handle a null buffer for recorded days.
		return null;
	}
	
	@Override
	public BitArrayBufferEx getRecordedMins(int channelNO, int year, int month, int day) {
		// Always null, like getRecordedDays, for recorded minutes.
		return null;
	}
	
	@Override
	public void active() {
		// Iterates the shared list, which holds the one channel unless a caller added more through
		// getChannels.
		for (Channel ch : getChannels()) {
			ch.active();
		}
	}
	
	@Override
	public void destory() {
		for (Channel ch : getChannels()) {
			// Each channel is deactivated before it is destroyed, in that order for every channel.
			ch.deactive();
			ch.destory();
		}
	}
	
	@Override
	public void active(PlayMode mode, int chNumber, String start, String end) {}
	
	@Override
	public void stepPrev(int chNumber) {}
	
	@Override
	public void stepNext(int chNumber) {}
	
	/**
	 * Ignored like the other playback controls, whatever rate is passed.
	 */
	@Override
	public void speed(ApproClientDefines.PlaySpeedRate rate, int chNumber) {}
	
	@Override
	public void pause(boolean pauseOrResume, int chNumber) {}
	
	/**
	 * Ignored; no channel state changes.
	 */
	@Override
	public void stop(int chNumber) {}
	
}
