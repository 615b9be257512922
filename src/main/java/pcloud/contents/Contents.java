/*
 * Serves media content over HTTP as a JAX-RS resource: photos, music, video (direct download,
 * transcoded files and HLS playlists with their segments), captions, documents, thumbnails, photo
 * slide XML, and content fetched from peer devices or gateway storage. Most GET handlers call
 * pcloud.a.c.a_2.t() before doing any work and pcloud.a.c.a_2.u() afterwards. The work between
 * those two calls is delegated to MediaSender, HlsStreaming or StorageStream, which write straight
 * to the servlet response. Remote AllShare requests are proxied through forwardGet and
 * forwardHead, which share buildQueryString, copyHeaders and errorResponse. The static fields are
 * shared by every request: the device registry, the preview cache and the one-time thumbnail
 * initialisation flag.
 */
package pcloud.contents;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Properties;

import javax.activation.FileDataSource;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.HEAD;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import lombok.SneakyThrows;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.eclipse.jetty.io.EofException;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

import pcloud.a.b.o;
import pcloud.a.f.StorageStream;
import pcloud.a.f.StorageRequest;
import pcloud.a.l.ImageScaler;
import pcloud.a.l.MediaSender;
import pcloud.c.PreviewCache;
import pcloud.d.a.TranscodedMusic;
import pcloud.e.b.PeerUnreachableException;

import sconnect.system.OS;
import sconnect.system.OS.OSType;

/**
 * Mounted at the root path. GET and HEAD on the same URL pattern are handled by separate methods,
 * so a change to a GET handler's headers usually needs a matching change in its HEAD twin.
 */
@Path( "/" )
public class Contents
{
	private static Logger logger		= LoggerFactory.getLogger( Contents.class );

	/**
	 * Static singleton used only by the two photo slide handlers, which look up the playlist of a
	 * device by its udn.
	 */
	private static pcloud.a.j.DeviceRegistry contentLibrary  = pcloud.a.j.DeviceRegistry.instance( );
	/**
	 * Consulted only by sendLargeThumbnail, which tries the cached preview before falling back to
	 * the library stream.
	 */
	private static PreviewCache streamCache    = PreviewCache.instance( );	

	/**
	 * Set to false by the first thumbnail request, so pcloud.c.b_2.a(playerId).d() runs only once
	 * for the lifetime of the class.
	 */
	private static Boolean thumbnailInitPending = true;
	

	@Path( "/photo/{id}" )
	@GET
	public void photo(	@PathParam(value = "id") String id, 
						@QueryParam(value = "resize") String resize,
						@QueryParam(value = "rotation") String rotation,
						@QueryParam(value = "orientation") String orientation,
                        @Context HttpServletRequest request, 
                        @Context HttpServletResponse response )
	{
		logger.info( "/contents/photo/{id:.*} (start)" );
		
		// Passed as the last argument of sendItem; localAllShare calls the same method with true
		// instead.
		boolean bLocalAllShare = false;

		// break relay connection on creating connection.
		pcloud.a.c.a_2.t( );
		try {
			double orientationValue	= 0;
			// A missing or empty rotation becomes "OFF", so MediaSender receives a rotation value
			// even when the client sent none.
			if( rotation==null || rotation.isEmpty( ) ){
				rotation = "OFF";
			}
			if( orientation != null && !orientation.isEmpty( ) ){
				// "90" parses to 90.0. A non-numeric value throws NumberFormatException, which the
				// catch below only logs, so in that case nothing is sent for the photo.
				orientationValue = Double.parseDouble( orientation );
			}
			// sendItem writes headers and body to the servlet response itself, which is why this
			// handler returns void.
			MediaSender.sendItem( 
					id,
					resize,
					rotation,
					orientationValue,	
					request,
					response,
					bLocalAllShare );	
		} catch( Exception e ){
			logger.error( e.getMessage( ), e );
		}
		// Reached both after success and after any Exception caught above, keeping it paired with
		// the earlier t() call.
		pcloud.a.c.a_2.u( );
		
		logger.info( "/contents/photo/{id:.*} (end)" );
    }
	
	@Path( "/music/{id}" )
	@GET
	public void music(	@PathParam(value = "id") String id,
						@QueryParam(value = "resize") String resize,
						@QueryParam(value = "rotation") String rotation,
						@QueryParam(value = "orientation") String orientation,
						@QueryParam(value = "transcoding") String transcoding,
						@QueryParam(value = "format") String format,
                        @Context HttpServletRequest  request,
                        @Context HttpServletResponse response )
	{
		logger.info("/contents/music/{id:.*} (start)");
		// The player id selects the transcoding queue entry below; it is read before t() is
		// called.
		String playerId = pcloud.a.c.a_2.a( request );
		
		// break relay connection on creating connection.
		pcloud.a.c.a_2.t( );
		try {
			// When a resize value is present, the item's thumbnail image is sent instead of the
			// audio.
			if(null != resize && !resize.isEmpty( )){
				sendLargeThumbnail( id, rotation, orientation, resize, request, response );
				return;
			} else {
				// If either parameter is missing, both are reset to empty, so the transcoded-file
				// branch below cannot match unless transcoding and format are both given.
				if(null == transcoding || null == format){
					transcoding = ""; // default value
					format = ""; // default value
				}
				String musicPath = null;
				
				// Only on Windows with transcoding=true (any case) is a transcoded copy looked up.
				// A null path means none exists yet, so the id is queued for this player and the
				// current request falls back to the original item.
				if (OS.getType() == OSType.Windows && transcoding.equalsIgnoreCase("true")) {
					musicPath = TranscodedMusic.instance().path( id );

					// need transcoding
					if( musicPath == null ){
						pcloud.d.c.MusicTranscodeQueue.instance().enqueue( id, playerId );
					}
				}
				
				// Example: transcoding=true&format=m4a on Windows, with a finished transcode,
				// sends the transcoded file; format=mp3 sends the original even when a transcoded
				// copy exists. On other systems musicPath stays null, so the original is always
				// used.
				if( transcoding.equalsIgnoreCase("true") && 
					format.equalsIgnoreCase("m4a") &&
					musicPath != null	){					
					MediaSender.sendFile( musicPath, request, response );
				} else {
					MediaSender.sendItem( id,
							"",
							"",
							0,
							request,
							response,
							false );
				}				
			}
		} catch( Exception e ){
			logger.error( e.getMessage( ), e );
		}
		pcloud.a.c.a_2.u( );
		
		logger.info("/contents/music/{id:.*} (end)");
    }
	
	@SneakyThrows
	@Path( "/video/{id}" )
	@GET
	public void video(	@PathParam( value = "id" )				String id,
						@QueryParam( value="type" )				String type,
						@QueryParam( value = "resolution" )		String resolution,
						@QueryParam( value="stime" )			String stime,
						@QueryParam( value="peerId" )			String peerId,
						@QueryParam( value = "resize" )			String resize,
						@QueryParam( value = "rotation" )		String rotation,
						@QueryParam( value = "orientation" )	String orientation,
						@QueryParam( value = "sameAP" )			String sameAP,
						@QueryParam( value="bitrate" )			String bitrate,
                        @Context HttpServletRequest  request,
                        @Context HttpServletResponse response )
	{
		logger.info("/contents/video/{id} (start)");
		
		// An empty or missing id is answered with 404 before t() is called, so no u() is needed on
		// this path.
		if( id == null || id.isEmpty())
		{
			logger.error("id is null");
			response.sendError(404, "Invalid Id");
			return;
		}
		
		// The ASP playlist and segment variants are chosen only when the X-UA-Player header equals
		// "ASP/1.5", ignoring case.
		boolean bASP = false;
		String controlPoint = request.getHeader( "X-UA-Player" );
		if( controlPoint != null && !controlPoint.isEmpty() && controlPoint.equalsIgnoreCase( "ASP/1.5" ) ){
			bASP = true;
		}

		// Only sendPlaylistAsp receives this flag; the non-ASP playlist ignores it.
		boolean bAsSameAP=false;
		if(sameAP!=null && sameAP.equalsIgnoreCase("true")){
			bAsSameAP=true;
		}
		
		String playerId = pcloud.a.c.a_2.a( request );
		
		// break relay connection on creating connection.
		pcloud.a.c.a_2.t( );
		try {
			// As in music, a resize value turns the request into a thumbnail request.
			if(null != resize && !resize.isEmpty( )){
				sendLargeThumbnail( id, rotation, orientation, resize, request, response );
				return;
			} else {
				// A missing, empty or "DL" type means a progressive download of a single file.
				if(type == null || type.isEmpty() || type.equalsIgnoreCase("DL") ){
					String fileName = null;
					
					// A transcoded file is looked up only on Windows and only when a resolution is
					// given; a null path falls back to the original item through sendItem.
					if( OS.getType( ) == OSType.Windows	&& 
						resolution != null){
						fileName = pcloud.f.a.TranscodedVideos.instance( ).path( id, resolution );
					}					
					if( fileName != null ){
						MediaSender.sendFile( fileName, request, response );
					} else {
						MediaSender.sendItem( id,
								"",
								"",
								0,
								request,
								response,
								false );
					}
				} else if( type.equalsIgnoreCase("HLS") ){
					// K-Lite Check
					if( pcloud.g.c.CodecPack.codecFolder( true ).isEmpty() || 
						pcloud.f.f.HlsStreaming.busy( playerId ) ){
						logger.info("K-Lite Codec Pack is not installed. Service in unavailble");
						response.sendError( 503, "K-Lite Codec is not installed" );
					} else if(bASP){
						// The ASP playlist also receives bitrate and the sameAP flag, which the
						// standard playlist does not take.
						pcloud.f.f.HlsStreaming.sendPlaylistAsp( id, type, resolution, stime, peerId, bitrate, bAsSameAP, playerId, response );
					} else {
						pcloud.f.f.HlsStreaming.sendPlaylist( id, type, resolution, stime, peerId, playerId, response );
					}
				} else {
					// Any type other than DL or HLS, such as "RTSP", is rejected with 400.
					response.sendError(400, "Invalid Streaming Type");
				}
			}
		} catch( Exception e ){
			logger.error( e.getMessage( ), e );
		}
		pcloud.a.c.a_2.u( );
		
		logger.info("/contents/video/{id:.*} (end)");
    }
	
	/**
	 * Returns a File entity, which JAX-RS writes as the response body. Returning null makes JAX-RS
	 * answer 204 No Content, which happens when the item or the caption file is missing.
	 */
	@Path( "/video/caption/{id}" )
	@GET
	public File videoCaption(	@PathParam( value = "id" ) 
								String id,
                        		@Context HttpServletRequest  request,
                        		@Context HttpServletResponse response )
	{
		logger.info( "/contents/video/caption/{id} (start)" );
		
		String playerId = pcloud.a.c.a_2.a( request );
		
		if( id != null && !id.isEmpty() ){
			String type = "";
			int idx = -1;
			// The id is split at its first dot: "42.srt" gives id "42" and type "srt". When there
			// is no dot, or the dot is the first character, type stays empty and the whole string
			// is used as the id.
			if( ( idx = id.indexOf('.') ) > 0 ){
				type = id.substring(idx+1, id.length());
				id = id.substring(0, idx);
				
				logger.info("id : " + id );
				logger.info("captionType : " + type);
			}
			
			// For type "srt" this sets "srt/caption". With an empty type the header becomes
			// "/caption".
			response.setHeader("Content-Type", String.format("%s/caption", type.toLowerCase()));
			response.setHeader("transferMode.dlna.org", "Interactive");
			
			// The lookup is scoped to the requesting player; an unknown id returns null, which
			// JAX-RS answers with 204.
			o item = (o) pcloud.c.b_2.a( playerId ).e( id );
			if( item == null ){
				return null;
			}

			// The caption is expected next to the media, in directory item.w(), named item.s()
			// plus the requested extension, for example "<s>.srt".
			String fileName	= String.format("%s.%s", item.s(), type);
			File file		= new File( item.w(), fileName );

			if( file.exists( ) ){	
				logger.info( "/contents/video/caption/{id} (end)" );
				return file;
			} else {
				logger.info( "/contents/video/caption/{id} (null:end)" );
				return null;
			}
		}else 
		{
			logger.error( "id or type is null" );
			return null;
		}
	}
	/**
	 * Serves one HLS segment named in a previously sent playlist. It uses the same X-UA-Player
	 * test as video, so a segment comes from the same variant (ASP or standard) as its playlist.
	 */
	@Path( "/video/{id}/{tsId}" )
	@GET
	public void videoTS(	@PathParam( value = "id" ) 		String id,
						  	@PathParam(value = "tsId") 		String tsId, 
							@QueryParam(value = "profile") 	String profile,
							@QueryParam(value = "peerId") 	String peerId,
		                    @Context HttpServletRequest  		request,
		                    @Context HttpServletResponse 		response )
	{
		logger.info( "/contents/video/{id:.*}/{ts_id:.*}:" + tsId +"(start)");
		
		// break relay connection on creating connection.
		pcloud.a.c.a_2.t( );
		
		boolean bASP = false;
		String controlPoint = request.getHeader( "X-UA-Player" );
		if( controlPoint != null && !controlPoint.isEmpty() && controlPoint.equalsIgnoreCase( "ASP/1.5" ) ){
			bASP = true;
		}
		try {
			if(bASP){
				pcloud.f.f.HlsStreaming.sendSegmentAsp( id, tsId, profile, peerId, response );
			} else {
				pcloud.f.f.HlsStreaming.sendSegment( id, tsId, profile, peerId, response );
			}
		} catch( Exception e ){
			logger.error( e.getMessage( ), e );
		}
		pcloud.a.c.a_2.u( );
		
		logger.info( "/contents/video/{id:.*}/{ts_id:.*}:" + tsId +"(end)");

		return;
	}
	
	@Path( "/file/{id}" )
	@GET
	public void file(	@PathParam( value = "id" ) 		String id, 
                        @Context HttpServletRequest  	request,
                        @Context HttpServletResponse 	response )
	{
		// break relay connection on creating connection.
		pcloud.a.c.a_2.t( );
		// Unlike most handlers, this one calls u() in a finally block, so it also runs if download
		// throws an Error.
		try {		
			MediaSender.download( id, response );
		} catch( Exception e ){
			logger.error( e.getMessage( ), e );
		} finally {
			pcloud.a.c.a_2.u( );
		}
	}
	
	@SneakyThrows
	@Path( "/doc/{id}" )
	@GET
	public void doc(	@PathParam( value = "id" ) String id,
                        @Context HttpServletRequest  request,
                        @Context HttpServletResponse response )
	{		
		logger.info( "/contents/doc/{id} (start)" );
			
		// break relay connection on creating connection.
		pcloud.a.c.a_2.t( );
		InputStream input=null;
		ServletOutputStream output = null;
		FileDataSource source = null;
		File file = null;
		// Used both for an unknown id and for a missing file, so the client cannot tell the two
		// apart by status.
		final int FILE_NOT_FOUND = 404;
		try
		{			
			// The item is looked up for the requesting player; null means the id is not in that
			// player's library.
			o item = (o) pcloud.c.b_2.a( pcloud.a.c.a_2.a( request ) ).e( id );
			
			if( item == null ){
				response.sendError( FILE_NOT_FOUND, "File Not Found in Library" );
				return;
			}
			
			// The file path is item.t() inside the directory item.w().
			file = new File( item.w(), item.t() );
			// FileDataSource derives the content type from the file name through the JavaBeans
			// Activation file type map, so the Content-Type set below depends on the extension.
			source = new FileDataSource( file );
			
			if( source.getFile().exists() )
			{
				input = source.getInputStream();
				
				response.setContentType( source.getContentType( ) );
				// The same length is sent twice, once in the standard Content-Length header and
				// once in the custom file-size header.
				response.setHeader( "Content-Length", Long.toString( source.getFile().length( ) ) );
				response.setHeader( "file-size", Long.toString( source.getFile().length( ) ));
				
				output = response.getOutputStream( );
				
				// Copy binary contents to output stream
				int bytesRead	= 0;
				// Copies in 32 KiB chunks until read returns -1 at end of file.
				byte[] buffer	= new byte[ 32 * 1024 ];		// 32K
				while ( ( bytesRead = input.read(buffer, 0, buffer.length) ) != -1 )
				{
					output.write(buffer, 0, bytesRead);
				}
				output.flush( );
			} else {
				final String faultString = "File Not Found in " + file.getParent();
				logger.error( faultString );
				
				// sendError on a response that is already committed throws IllegalStateException,
				// so the error status is set only while headers can still change.
				if( !response.isCommitted( ) ){
					response.sendError( FILE_NOT_FOUND, faultString );
				}
				return;
			}
		} catch ( Exception e ) {
			logger.error( e.getMessage( ), e );
			
			// An exception during the copy usually happens after bytes were sent, so in that case
			// only the log entry records it.
			if( !response.isCommitted( ) ){
				response.sendError( FILE_NOT_FOUND, "File Not Found" );
			}
			return;
		} finally {
			// u() runs first; the streams are then closed, output before input. Exceptions from
			// close are not caught here and leave through @SneakyThrows.
			pcloud.a.c.a_2.u( );
			
			if( output != null ){
				output.close( );
			}
			if( input != null ){
				input.close( );
			}
		}
		// Logged only on a successful copy, because every error path returns from inside the try.
		logger.info( "/contents/doc/{id} (end)" );
    }

	/**
	 * Sends the thumbnail of a content item, resized when "resize" is given as WIDTHxHEIGHT.
	 */
	@Path( "/thumbnail/{id}" )
	@GET
	public Response thumbnail(	@PathParam( value = "id" ) String id,
                                @QueryParam( value = "resize" ) String resize,
                                @QueryParam( value = "rotation" ) String Rotation,
                                @QueryParam( value = "orientation" ) String Orientation,
                                @Context javax.servlet.http.HttpServletRequest request,
                                @Context javax.servlet.http.HttpServletResponse response )
	{
		logger.debug("/thumbnail/{contentsId} (start)");
		
		// The player id scopes the library lookup and the one-time initialisation below.
		String playerId	= pcloud.a.c.a_2.a( request );
		
		// first time to init thumbnail
		synchronized (thumbnailInitPending) {
			if( thumbnailInitPending==true ){
				thumbnailInitPending = false;
				pcloud.c.b_2.a( playerId ).d();
			}
		}
		
		InputStream input = null;
		try { 
			// Looks in the player's in-memory library first. On a miss, a fresh item is filled
			// from the database by pcloud.c.b_2.a(id, item), and a false result means 404.
			o item = (o) pcloud.c.b_2.a( playerId ).e( id ); 
			
			if( item == null ){
				logger.error( "Thumbnail is null : " + id + ". Search DB");
				item = new o( );
				if( !pcloud.c.b_2.a( id, item ) )
				{
					logger.error( "** GetThumbnail : Item is null : " + id );
					return Response.status( Status.NOT_FOUND ).build( );
				}
			}
			
			double orientation		= 0;
			int orientationDegree	= 0;
			// Rotation is forced to "OFF" on Mac OS X whatever the client sent. The later test
			// compares with "ON" case-sensitively, so "on" also disables rotation.
			if( Rotation==null || Rotation.isEmpty( ) || OS.getType( ) == OSType.MAC_OS_X )Rotation = "OFF";
						
			if( Orientation != null && !Orientation.isEmpty( ) ){
				orientation = Double.parseDouble( Orientation );
			}
			
			// Example: orientation=90 and rotation=ON for an item whose M() returns 90 give
			// orientationDegree -90; orientation=0 leaves it at 0 whatever the rotation.
			if( item != null && orientation != 0 && Rotation.equals("ON") ){
				orientationDegree = 0 - item.M();
			}
			// The same ETag value is compared with If-None-Match below and sent with the image, so
			// a repeat request for an unchanged item can be answered with 304.
			String eTag = a.h.a_2.n(id +item.j()) ;
			
			String if_none_match = request.getHeader("If-None-Match");
			// Only an exact string match counts; a list of tags or a weak W/ tag never matches and
			// the image is sent again.
			if( if_none_match != null && if_none_match.equals(eTag) ){
				response.setHeader("Age", "0");
				response.setHeader("ETag", eTag);
				// The 304 is sent through the servlet, and a matching NOT_MODIFIED Response is
				// also returned to JAX-RS.
				response.sendError(304);
				return Response.status( Status.NOT_MODIFIED ).build( );
			}
			
			response.addHeader("ETag", eTag);
			response.setContentType("image/jpeg");
			
			OutputStream output = null;
			try
			{
				output = response.getOutputStream( );
				
				// A null stream means no thumbnail data is available, and the client gets 404.
				input = pcloud.c.b_2.i( id );
				if ( input == null) {
					return Response.status( Status.NOT_FOUND ).build( );
				}
				
				try {
					if(null != resize && !resize.isEmpty()){
						// "320x240" gives width 320 and height 240. A value without exactly one
						// "x", such as "320", skips scaling and the original thumbnail bytes are
						// sent.
						String[] wh = resize.split("x");
						if(wh.length == 2) {
	
							int width = Integer.parseInt(wh[0]);
							int height = Integer.parseInt(wh[1]);
							
							// Each side is capped separately: "5000x200" is scaled as 3000x200.
							if( width > 3000 ){
								width = 3000;
							}
							if( height > 3000 ){
								height = 3000;
							}
							
							// A zero side, as in "0x240", is logged and falls through to the
							// unscaled copy below.
							if( width != 0 && height != 0 ){
								ImageScaler.scale(
										input,
										output,
										width,
										height,
										a.h.a_2.r(item.u()),
										orientationDegree
								);
								try { output.close( ); } catch ( Exception e ) {}
								try { input.close( ); } catch ( Exception e ) {}
								logger.debug("/thumbnail/{contentsId} (end - resize)");
								return Response.ok().build();
							} else {
								logger.error(
										"Resize param error for the contents (ID:"+id+", Resize:"+resize+")"
								);
							}
						}
					}
				} catch(Exception e){
					// Any failure while scaling, including NumberFormatException from a value like
					// "axb", reopens the stream so the unscaled copy starts from the first byte.
					// Bytes the scaler already wrote remain in the output.
					logger.error( e.getMessage( ), e );
					
					// input stream을 다시 생성한다.
					try { input.close( ); } catch ( Exception ex ) {}
					input = pcloud.c.b_2.i( id );
				}
				
				try {
					if( input != null ){	
						// Copy binary contents to output stream
						int bytesRead	= 0;
						byte[] buffer	= new byte[ 32 * 1024 ];		// 32K
						// Flushing after each 32 KiB chunk pushes the image to the client while it
						// is still being read.
						while ( ( bytesRead = input.read( buffer ) ) != -1 )
						{
							output.write( buffer, 0,
									bytesRead );
							output.flush( );
						}
					}else {
						logger.error("Stream is null");
						return Response.status( Status.NOT_FOUND ).build( );
					}
				} catch( Exception e ){
					logger.error(e.getMessage());
					return Response.status( Status.NOT_FOUND ).build( );
				} finally {
					// Close failures are swallowed here, so a successful copy is not turned into a
					// 404.
					if( output != null ) {
						try { output.close( ); } catch ( Exception e ) {}
					}
					if( input  != null ) {
				    	try { input.close( ); } catch ( Exception e ) {}
					}
				}
			} catch( Exception e ){
				logger.error(e.getMessage());
				return Response.status( Status.NOT_FOUND ).build( );
			}
		} catch( Exception e ) {
			logger.error(e.getMessage());
			return Response.status( Status.NOT_FOUND ).build( );
		}
		
		// When the client asked to close the connection, the content length is also set to zero
		// after the body has been written.
		if("close".equalsIgnoreCase(request.getHeader("Connection"))){
			response.setContentLength(0);
		}

		logger.debug("/thumbnail/{contentsId} (end)");
		return Response.ok().build();
	}
		
	/**
	 * Returns the photo slide XML of the given device.
	 */
	@Path( "/AllShare/slide/photo/{udn}" )
	@GET
	public Response getPhotoSlideXML(	@PathParam( value = "udn" ) String udn, 
                                    	@Context HttpServletRequest  request,
                                    	@Context HttpServletResponse response )
	{
		// A device with no photos gets 404 before any XML is built.
		if( contentLibrary.playlist( udn ).noPhotos( ) ){
			return Response.status( Status.NOT_FOUND ).build( );
		}

		// playlist(udn) is called again here and builds the slide show DOM for that device.
		Document xmlDocument = contentLibrary.playlist( udn ).slideShow( );		
		Properties props = new Properties( );
		// The XML is serialized indented and declared as UTF-8, and the byte length below is
		// computed with the same encoding.
		props.setProperty( OutputKeys.INDENT, "yes" );
		props.setProperty( OutputKeys.ENCODING, "UTF-8" );
		Transformer transformer;
		String result = null;
		try {
			transformer = TransformerFactory.newInstance( ).newTransformer( );
			transformer.setOutputProperties( props );
	
			StringWriter out = new StringWriter( );
			transformer.transform(
					new DOMSource( xmlDocument ),
					new StreamResult( out ) );
			result = out.getBuffer( ).toString( );
		} catch( Exception e ){
			logger.error( e.getMessage( ), e );
			return Response.status( Status.INTERNAL_SERVER_ERROR ).build( );
		}
		
		if( result == null || result.isEmpty( ) ){
			return Response.status( Status.NOT_FOUND ).build( );
		}
		
		try {
			// The length is in UTF-8 bytes, not characters: "é" counts as 2. A failure here is
			// ignored and the length is left unset.
			response.setContentLength(result.getBytes("UTF-8").length);
		} catch (Exception e) {}
		
		response.setContentType("text/xml");
		// The same fixed DLNA profile header is sent by the HEAD variant below.
		response.setHeader("contentFeatures.dlna.org", "DLNA.ORG_PN=DIDL_S;SEC.COM_DIDLSIMAGE=1");
		
		return Response.ok( result ).build( );
	}
	
	/**
	 * HEAD for the photo slide XML of the given device.
	 */
	@Path( "/AllShare/slide/photo/{udn}" )
	@HEAD
	public Response getPhotoSlideXMLHead(	@PathParam( value = "udn" ) String udn, 
                                         	@Context HttpServletRequest  request,
                                         	@Context HttpServletResponse response )
	{
		// Builds and serializes the same XML as the GET handler only to report the same
		// Content-Length, then returns no body.
		if( contentLibrary.playlist( udn ).noPhotos( ) ){
			return Response.status( Status.NOT_FOUND ).build( );
		}

		Document xmlDocument = contentLibrary.playlist( udn ).slideShow( );		
		Properties props = new Properties( );
		props.setProperty( OutputKeys.INDENT, "yes" );
		props.setProperty( OutputKeys.ENCODING, "UTF-8" );
		Transformer transformer;
		String result = null;
		try {
			transformer = TransformerFactory.newInstance( ).newTransformer( );
			transformer.setOutputProperties( props );
	
			StringWriter out = new StringWriter( );
			transformer.transform(
					new DOMSource( xmlDocument ),
					new StreamResult( out ) );
			result = out.getBuffer( ).toString( );
		} catch( Exception e ){
			logger.error( e.getMessage( ), e );
			return Response.status( Status.INTERNAL_SERVER_ERROR ).build( );
		}
		
		if( result == null || result.isEmpty( ) ){
			return Response.status( Status.NOT_FOUND ).build( );
		}
		
		try {
			response.setContentLength(result.getBytes("UTF-8").length);
		} catch (Exception e) {}
		
		response.setContentType("text/xml");
		response.setHeader("contentFeatures.dlna.org", "DLNA.ORG_PN=DIDL_S;SEC.COM_DIDLSIMAGE=1");
		
		return Response.ok().build( );
	}

	@Path( "/AllShare/local/{id}" )
	@GET
	public void localAllShare(	@PathParam( value = "id" ) String id, 
                            	@Context HttpServletRequest  request,
                            	@Context HttpServletResponse response )
	{
		logger.info("/contents/AllShare/local/{id:.*} (start)");
		
		// break relay connection on creating connection.
		pcloud.a.c.a_2.t( );
		try {
			// The final true selects the local AllShare mode of sendItem, where the photo handler
			// passes false.
			MediaSender.sendItem( id, "", "", 0, request, response, true );
		} catch( Exception e ){
			logger.error( e.getMessage( ), e );
		}
		pcloud.a.c.a_2.u( );
		
		logger.info("/contents/AllShare/local/{id:.*} (end)");
    }
	
	/**
     * Allshare API를 Relay통신
     */
	@Path( "/AllShare/remote/{id:.*}" )
	@GET
	public Response remoteAllShare(	@PathParam( value = "id" ) String id, 
                                	@QueryParam( value = "relay" ) String relay,
                                	@QueryParam( value="discardable" ) String discardable,
                                	@QueryParam( value="queue" ) String queue,
                                	@Context HttpServletRequest  request,
                                	@Context HttpServletResponse response )
	{
		logger.info("GET:/contents/AllShare/remote/{id:.*} (start)");

    	// Stays null only if an Error escapes the try; every Exception path assigns a Response.
    	Response res = null;
		try {
			// break relay connection on creating connection.
			pcloud.a.c.a_2.t( );

			// Block API
			for(String blocked_api: BLOCKED_APIS){
				if(id.contains(blocked_api)){
					logger.error("Blocked API : "+id);
					// Returning from inside the try still runs the finally block, so u() is called
					// here too.
					return Response.status( Status.NOT_FOUND ).build( );
				}
			} 
			
			// Relay defaults to "ON", which makes forwardGet target port 8080 on the peer.
			if( relay == null || relay.isEmpty( ) ){
				relay = "ON";
			}
			
			// forwardGet streams the peer's body itself; the Response it returns carries the peer
			// status or an error entity.
			res = forwardGet( id, relay, discardable, request, response );
		} catch( Exception e ){
			// This also covers an id without any "/", for which forwardGet's substring throws, so
			// such ids get 404.
			logger.error( e.getMessage( ), e );
			res = Response.status( Status.NOT_FOUND ).build( );
		} finally {
			pcloud.a.c.a_2.u( );
			
			logger.info("GET:/contents/AllShare/remote/{id:.*} (end)");
		}
    	
    	return res;
    }
	
	/**
     * Gateway Storage to GUI 컨텐츠 전송. Streaming
     */
	@Path( "/AllShare/storage/{userID:.*}/{spName:.*}/{id}" )
	@GET
	public Response storageAllShare(@PathParam(value = "userID") String userId,
									@PathParam(value = "spName") String spName,
									@PathParam(value = "id") String id, 
									@QueryParam(value="type") String type,
									@QueryParam(value = "size") String size,
									@QueryParam(value="token") String token,
									@HeaderParam( "Range" ) String range,
									@Context HttpServletRequest  request,
									@Context HttpServletResponse response 
			)
	{
		logger.info("GET:/contents//AllShare/storage/{userID:.*}/{spName:.*}/{id} (start)");

		String playerId	= pcloud.a.c.a_2.a( request );

		String decodedId = null;
    	try {
			// The id arrives as Base64 of a URL-encoded UTF-8 string, so a path such as "dir/a
			// b.txt" is URL-encoded, then Base64-encoded by the caller, and reversed here. If
			// decoding fails, the raw id is used instead.
			decodedId = URLDecoder.decode(new String(Base64.decodeBase64(id), "UTF-8"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.error(e.getMessage(), e);
			decodedId = id;
		}
		
    	try {
			// break relay connection on creating connection.
			pcloud.a.c.a_2.t( );
			
			// The request describes a download for this player, with the decoded id and the token
			// passed through A and E.
			StorageRequest info = new StorageRequest( playerId );
			info.setDirection( "Download" );
			info.setSpName( spName );
			info.setUserId( userId );
			info.A( decodedId );
			info.E( token );
			
			// StorageStream writes the content to the servlet response; a result of "OK" maps to
			// 200 and anything else to 404.
			String result = StorageStream.stream( request, response, type, info );
			if(result.equals( "OK" )) {
				return Response.ok( ).build( );
			} else {
				return Response.status( Status.NOT_FOUND ).build( );
			}
		} finally {
			pcloud.a.c.a_2.u( );
			
			logger.info("GET:/contents//AllShare/storage/{userID:.*}/{spName:.*}/{id} (end)");
		}		
	}
	
	/**
     * Media Server Photo Content Head 반환
     */
	@Path( "/photo/{id}" )
	@HEAD
	public Response photoHead(	@PathParam( value = "id" ) String id, 
                            	@Context HttpServletRequest  request,
                            	@Context HttpServletResponse response ) {
		logger.info("Head:/contents/photo/{id:.*} (start)");

		// headItem writes the HEAD headers to the servlet response; the returned Response is 200
		// OK.
		MediaSender.headItem(id, request, response);
		
		logger.info("Head:/contents/photo/{id:.*} (end)");
		return Response.ok().build();
	}
	
	/**
     * Media Server Music Content Head 반환
     */
	@Path( "/music/{id}" )
	@HEAD
	public Response musicHead(	@PathParam( value = "id" ) String id, 
                            	@Context HttpServletRequest  request,
                            	@Context HttpServletResponse response )
	{
		logger.info("Head:/contents/music/{id:.*} (start)");
		
		MediaSender.headItem(id, request, response);
		
		logger.info("Head:/contents/music/{id:.*} (end)");
		return Response.ok().build();
	}
	
	/**
     * Media Server Video Content Head 반환
     */
	@Path( "/video/{id}" )
	@HEAD
	public Response videoHead(	@PathParam( value = "id" )  String id, 
                            	@Context HttpServletRequest  request,
                            	@Context HttpServletResponse response )
	{
		logger.info("Head:/contents/video/{id:.*} (start)");

		MediaSender.headItem(id, request, response);
		logger.info("Head:/contents/video/{id:.*} (end)");
		return Response.ok().build();
	}
	
	/**
     * Device Storage Content Head 반환
     */
	@Path( "/file/{id}" )
	@HEAD
	public Response fileHead(	@PathParam( value = "id" ) String id, 
                            	@Context HttpServletRequest  request,
                            	@Context HttpServletResponse response )
	{
		logger.info("Head:/contents/file/{id:.*} (start)");

		// File ids go through headLinked rather than headItem, matching the download path used by
		// the file GET handler.
		MediaSender.headLinked(id, request, response);
		logger.info("Head:/contents/file/{id:.*} (end)");
		return Response.ok().build();
	}
	
	@Path( "/AllShare/local/{id}" )
	@HEAD
	public Response localAllShareHead(	@PathParam( value = "id" ) String id, 
                                    	@Context HttpServletRequest  request,
                                    	@Context HttpServletResponse response )
	{
		logger.info("Head:/contents/AllShare/local/{id:.*} (start)");
		
		MediaSender.headItem(id, request, response);
		logger.info("Head:/contents/AllShare/local/{id:.*} (end)");
		
		return Response.ok().build();
    }
	
	@Path( "/AllShare/remote/{id:.*}" )
	@HEAD
	public Response remoteAllShareHead(	@PathParam( value = "id" ) String id, 
                                    	@QueryParam( value="relay" ) String relay,
                                    	@Context HttpServletRequest  request,
                                    	@Context HttpServletResponse response )
	{
    	try {
			// Any exception from forwardHead, such as an id without "/" or a malformed caption
			// URL, is answered with 404.
			return forwardHead(id, relay, request, response);
		} catch (Exception e) {
			logger.error(e.getMessage(), e );
			return Response.status( Status.NOT_FOUND ).build( );
		}
    }
	
	/**
     * Gateway Storage to GUI Head로 정보를 반환.
     */
	@Path( "/AllShare/storage/{userID:.*}/{spName:.*}/{id}" )
	@HEAD
	public Response storageAllShareHead(	@PathParam( value = "userID" ) String userId,
                                        	@PathParam( value = "spName" ) String spName,
                                        	@PathParam( value = "id" ) String id,
                                        	@QueryParam( value = "type" ) String type,
                                        	@QueryParam( value = "size" ) String size,
                                        	@HeaderParam( value = "Range" ) String range,
                                        	@QueryParam( value="token" ) String token,
                                        	@Context HttpServletRequest  request,
                                        	@Context HttpServletResponse response )
	{
		// Builds the same StorageRequest as the GET handler but without calling t() and u().
		String playerId	= pcloud.a.c.a_2.a( request );
		
		String decodedId = null;
    	try {
			decodedId = URLDecoder.decode(new String(Base64.decodeBase64(id), "UTF-8"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.error(e.getMessage(), e);
			decodedId = id;
		}
		    	
		StorageRequest info = new StorageRequest( playerId );
		info.setDirection( "Download" );
		info.setSpName( spName );
		info.setUserId( userId );
		info.A( decodedId );
		info.E( token );

		// Comparing in this order treats a null result as failure rather than throwing.
		boolean result = "OK".equals( StorageStream.stream( request, response, type, info ) );
		
		if(result == true){
			return Response.ok().build();
		}else{
			// Failure is reported as 400 with an empty body, while the GET handler uses 404.
			response.setContentLength(0);
			return Response.status( Status.BAD_REQUEST ).build( );
		}
	}
	
	
	/**
     * Sends a local file whose path is given Base64 encoded as id.
     */
	@SneakyThrows
	@Path( "/AllShare/file/{id}" )
	@GET
	public void localFile(	@PathParam( value = "id" ) String id, 
                        	@Context HttpServletRequest  request,
                        	@Context HttpServletResponse response )
	{
		logger.info("/contents/AllShare/file/{id} (start)");
		
		// Rejected before t(), so no u() is needed on this path.
		if( id == null || id.isEmpty()){
			logger.error("id is null");
			response.sendError(404, "Invalid Id");
			return;
		}

		// break relay connection on creating connection.
		pcloud.a.c.a_2.t( );
		try {
			// The id is the Base64 form of a local file path, decoded as UTF-8 and passed to
			// sendFile unchanged.
			String decodeId = new String(Base64.decodeBase64(id), "UTF-8");
			MediaSender.sendFile( decodeId, request, response );
		} catch( Exception e ){
			logger.error( e.getMessage( ), e );
		}
		pcloud.a.c.a_2.u( );
		
		logger.info("/contents/AllShare/file/{id} (end)");
    }
	
	@Path( "/AllShare/file/{id}" )
	@HEAD
	public Response localFileHead(@PathParam(value = "id") String id, 
                            		@Context HttpServletRequest  request,
                                	@Context HttpServletResponse response )
	{
		if( id == null || id.isEmpty() )
		{
			logger.error("id is null");
			return Response.status( Status.BAD_REQUEST ).build();
		}
		
		logger.info("Head:/contents/AllShare/file/{id:.*} (start)");
		
		// Here the id is passed as received, still Base64-encoded, and headFile works from that
		// form.
		MediaSender.headFile(id, request, response);
		logger.info("Head:/contents/AllShare/file/{id:.*}  (end)");
		return Response.ok().build();
    }
	
	/**
     * remote에 대한 HTTP GET Reqeust
     */
	private Response forwardGet( 
			String id, 
			String relay,
			String discardable,
			HttpServletRequest  request,
			HttpServletResponse response )
	{
		// Resolves the player again from the request; it becomes part of the peer URL below.
		String playerId	= pcloud.a.c.a_2.a( request );
		
		String port = "";
		String uri  = null;
		String destAddress = null;
		
		if(relay == null) {
			relay = "ON";
		}
		
		// Relay "ON" adds ":8080" to the peer URL; any other value, including "OFF", leaves the
		// port empty.
		if(relay.equals("ON")) {
			port = ":8080";
		}
		
		// "peerA/media/7" splits into destAddress "peerA" and path "/media/7". An id without "/"
		// makes indexOf return -1, and substring throws.
		int idx = id.indexOf("/");
		destAddress = id.substring(0, idx);
		uri = buildQueryString( id.substring(idx), request );
		
		// REFUSE recursive transfer.
		String source_address = pcloud.a.c.a_2.d( );
		// A destination equal to this host's own address, ignoring case, is answered with 500
		// before any connection is opened.
		if( destAddress.equalsIgnoreCase( source_address ) ){
			logger.info( "target id is the same source id!" );
			return Response.status( Status.INTERNAL_SERVER_ERROR ).build( );
		}

		HttpClient client = null;
		HttpGet get = null;
		InputStream entityInStream = null;
		OutputStream servletOutputStream = null;

		try {
			client = new pcloud.e.a.a.PeerHttpClient(); 
			
			// DefaultHttpRequestRetryHandler(0, false) disables retries for discardable requests.
			// Otherwise one retry is allowed, but not for a request that was already fully sent.
			if( discardable != null && discardable.equalsIgnoreCase( "true" ) ){
				((AbstractHttpClient) client).setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(0, false));
			}else {
				((AbstractHttpClient) client).setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(1, false));
			}
			
			logger.info(id);

			get = new HttpGet( pcloud.e.a.a.PeerHttpClient.url( destAddress, playerId, port, uri ) );
			
			// Every client header is copied unless the outgoing request already has that name.
			// HttpClient compares names case-insensitively, so the client's own Connection header
			// is replaced by keep-alive.
			get.setHeader( "Connection", "keep-alive" );
			for (Enumeration<String> headerNames = request.getHeaderNames(); headerNames.hasMoreElements();)
			{
				String headerName = headerNames.nextElement();
				if(!get.containsHeader( headerName ) ){
					get.setHeader( headerName, request.getHeader( headerName ) );
				}
			}
			
			HttpResponse getResponse = client.execute(get);
			int status = getResponse.getStatusLine().getStatusCode();
			// The peer's status is mirrored before any header or body is written.
			response.setStatus(status);
			
			HttpEntity getEntity = getResponse.getEntity();
			
			// Get all headers
			Header[] headers = getResponse.getAllHeaders();
			// Headers are copied before the body starts, while the servlet response can still
			// accept them.
			copyHeaders( headers, response );
			
			if(getEntity != null)
			{		
				// x-msvideo is reported as video/avi
		    	String content_type = "";
		    	if( getEntity.getContentType( ) != null ){
		    		content_type = getEntity.getContentType( ).getValue( ).toString( );
		    		
		    		// Runs after copyHeaders, so it overrides the peer's x-msvideo Content-Type.
		    		if( content_type.contains( "x-msvideo" ) ){
		    			response.setHeader( "Content-Type", "video/avi" );
		    		}
		    	} else {
		    		logger.error("Content_type is null");
		    	}
		    	
		    	String ContentFeaturesHeader = request.getHeader("getcontentfeatures.dlna.org");
		    	// DLNA headers are added only when the client sent getcontentfeatures.dlna.org.
		    	if( ContentFeaturesHeader != null && !ContentFeaturesHeader.isEmpty()){
		    		String SecFeatrueHeader = request.getHeader("getmediainfo.sec");
		    		String TransferModeHeader = request.getHeader("TransferMode.DLNA.ORG");

		    		logger.debug(
		    				"getcontentfeatures.dlna.org: " +
		    				ContentFeaturesHeader );
		    		logger.debug(
		    				"getmediainfo.sec: " +
		    				SecFeatrueHeader );
		    		logger.debug(
		    				"TransferMode.DLNA.ORG: " +
		    				TransferModeHeader );
		    
		    		// mime type 중 image, audio, video 에 해당하는 타입에 대해서만 설정한다
		    		String contentType = "";
		    		// Example: "video/x-msvideo; charset=x" selects "video/x-msvideo". If no part
		    		// mentions image, audio or video, an empty string is passed to o.b.
		    		String values[] = content_type.split(";");
		    		for (int i = 0; i < values.length; ++i) {
		    			if ( values[i].contains("image") || values[i].contains("audio") || values[i].contains("video")) {
		    				contentType = values[i];
		    				logger.debug("ContentType:" + contentType);
		    				break;
		    			}
		    		}
		    		
		    		response.setHeader(
		    				"ContentFeatures.DLNA.ORG", 
		    				o.b( contentType )
		    		);
		    		
		    		// The client's own TransferMode header is echoed back; none is produced if the
		    		// client sent none.
		    		if( TransferModeHeader != null && !TransferModeHeader.isEmpty( ) ){
		    			response.setHeader( "TransferMode.DLNA.ORG", TransferModeHeader );
		    		}
		    	}
				
		    	entityInStream = getEntity.getContent( );
		    	// Each chunk is flushed so streamed media reaches the client as it arrives from
		    	// the peer.
		    	servletOutputStream	= new DataOutputStream( response.getOutputStream( ) );
		    	
		    	// binary copy
		    	int bytesRead	= 0;
				byte[] buffer	= new byte[ 32 * 1024 ];		// 32K
				while ( ( bytesRead = entityInStream.read(buffer) ) != -1 )
				{
					servletOutputStream.write(buffer, 0, bytesRead);
					servletOutputStream.flush( );
				}
				
			} else {
				logger.debug("Response Entity is null");
			}

			logger.info("GET:" + id + " (end)"); 			
			// The returned Response repeats the peer status already set on the servlet response.
			return Response.status(status).build();
		} catch ( PeerUnreachableException he ) {
			logger.error( he.getMessage( ), he );
			
			return errorResponse( a.h.a_2.a( "-709311", he.getMessage( ), he.getCause( ) ), 
                    				Response.Status.NOT_FOUND.getStatusCode( ), 
                    				request, 
                    				response);

		} catch ( EofException e ) {
			logger.error(e.getMessage());
			logger.error("Abort HttpGet - Jetty Write Error");
			if(get != null){
				get.abort();
			}
			return errorResponse( a.h.a_2.a( "-709312", e.getMessage( ), e.getCause( ) ), 
                    				Response.Status.SERVICE_UNAVAILABLE.getStatusCode( ), 
                    				request, 
                    				response);

		} catch ( IOException ie ) {
			logger.error( ie.getMessage( ), ie );
			
			if(get != null){
				get.abort();
			}
			return errorResponse( a.h.a_2.a( "-709312", ie.getMessage( ), ie.getCause( ) ), 
                    				Response.Status.SERVICE_UNAVAILABLE.getStatusCode( ), 
                    				request, 
                    				response);

		} catch ( Exception e ) {
			logger.error( e.getMessage( ), e );
			
			if(get != null){
				get.abort();
			}
			return errorResponse( a.h.a_2.a( "-709312", e.getMessage( ), e.getCause( ) ), 
                    				Response.Status.SERVICE_UNAVAILABLE.getStatusCode( ), 
                    				request, 
                    				response);

		} finally {
			// Each close is guarded on its own, so a failure in one still lets the others run, and
			// the connection manager is shut down for every request.
			try{ if( servletOutputStream != null )servletOutputStream.close( ); }catch( Exception e ){}
			try{ if( entityInStream != null )entityInStream.close( ); }catch( Exception e ){}
			try{ if( client != null ) {
        		(client).getConnectionManager( ).shutdown( ); 
        	} }catch( Exception e ){}
		}				
    }
	
	/**
     * remote에 대한 HTTP HEAD Reqeust
     */
    private Response forwardHead( String id, String relay,
			HttpServletRequest  request,
			HttpServletResponse response )
	{
		String playerId	= pcloud.a.c.a_2.a( request );

		logger.info("doHead Start");
		
    	String port = "";
		String uri  = null;
		String destAddress = null;
		
		logger.info("destination:"+id);
		
		if(relay == null) {
			relay = "ON";
		}

		if(relay.equals("ON")) {
			port = ":8080";
		}
		
		// Same address and path split as forwardGet, with the same exception for an id without
		// "/".
		int i = id.indexOf("/");
		destAddress = id.substring(0, i);
		uri = buildQueryString( id.substring(i), request );
		
		// REFUSE recursive transfer.
		String source_address = pcloud.a.c.a_2.d( );
		if( destAddress.equalsIgnoreCase( source_address ) ){
			return Response.status( Status.INTERNAL_SERVER_ERROR ).build( );
		}

		HttpClient client = null;
		try {
			client = new pcloud.e.a.a.PeerHttpClient( );
			
			HttpHead head = new HttpHead( pcloud.e.a.a.PeerHttpClient.url( destAddress, playerId, port, uri ) );			
			head.setHeader( "Connection", "keep-alive" );
			for (Enumeration<String> headerNames = request.getHeaderNames(); headerNames.hasMoreElements();)
			{
				String headerName = headerNames.nextElement();
				// Content-Length is not forwarded, because a HEAD request carries no body.
				if(!headerName.equalsIgnoreCase( "Content-Length" ) && !head.containsHeader( headerName ) )
				{
					head.setHeader( headerName, request.getHeader( headerName ) );						
				}
			}
			
			HttpResponse headResponse = client.execute(head);
			
			// getCaptionInfo.sec of another host is rewritten to a relay URL of this PMC
			String captionUrl="";
			// Only the first getCaptionInfo.sec header is used.
			Header [] captionInfos = headResponse.getHeaders( "getCaptionInfo.sec" );
			if( captionInfos != null && captionInfos.length>0 ){
				captionUrl = captionInfos[0].getValue( );
				logger.debug( "getCaptionInfo.sec:" + captionUrl );
			}
			
			// Get all headers
			Header[] headers = headResponse.getAllHeaders();
			copyHeaders( headers, response );
			
			logger.info("doHead End");
			logger.debug("Response:" + headResponse.getStatusLine( ).getStatusCode( ) );
			
			String pmcAddress = pcloud.a.j.DeviceRegistry.localAddress( );
			if( !captionUrl.isEmpty( ) ){
				URL url = new URL( captionUrl );
				if( !pmcAddress.equalsIgnoreCase( url.getHost( ) ) ){
					String urlFile = url.getFile( );
					if(!urlFile.contains( "contents/AllShare/remote" )){
						urlFile = String.format( "http://%s:%s/contents/AllShare/remote/%s/%s", pmcAddress, 16720, destAddress, urlFile );
					}
					response.setHeader("getCaptionInfo.sec", urlFile );
				}					
			}
			
			// Content-Type of the remote response is used for contentFeatures.dlna.org
			String strContentType = "";
			// Only the first Content-Type header is used; if there is none, o.b receives an empty
			// string.
			Header [] contentTypes = headResponse.getHeaders( "Content-Type" ); 
			if( contentTypes != null && contentTypes.length > 0){
				strContentType = contentTypes[0].getValue( );
				logger.debug("Content-Type:" + strContentType);
			}
	    	
	    	String ContentFeaturesHeader = request.getHeader("getcontentfeatures.dlna.org");
	    	if( ContentFeaturesHeader != null && !ContentFeaturesHeader.isEmpty( ) ){
	    		String SecFeatrueHeader = request.getHeader("getmediainfo.sec");
	    		String TransferModeHeader = request.getHeader("TransferMode.DLNA.ORG");	   
	    		
	    		logger.debug(
	    				"getcontentfeatures.dlna.org: " +
	    				ContentFeaturesHeader );
	    		logger.debug(
	    				"getmediainfo.sec: " +
	    				SecFeatrueHeader );
	    		logger.debug(
	    				"TransferMode.DLNA.ORG: " +
	    				TransferModeHeader );	    		
	    		
	    		response.setHeader( 
	    				"ContentFeatures.DLNA.ORG", 
	    				o.b( strContentType ) );
	    
	    		if( TransferModeHeader != null && !TransferModeHeader.isEmpty( ) ){
	    			response.setHeader( "TransferMode.DLNA.ORG", TransferModeHeader );
	    		}
	    	}	    	
			
			// The peer's status is passed through; the servlet response already carries the peer
			// headers.
			return Response.status( headResponse.getStatusLine( ).getStatusCode( ) ).build( );
		} catch ( PeerUnreachableException he ) {
			logger.error( he.getMessage( ), he );
			
			return errorResponse( a.h.a_2.a( "-709315", he.getMessage( ), he.getCause( ) ), 
                    				Response.Status.NOT_FOUND.getStatusCode( ), 
                    				request, 
                    				response );
		} catch ( IOException ie ) {
			logger.error( ie.getMessage( ), ie );

			return errorResponse( a.h.a_2.a( "-709316", ie.getMessage( ), ie.getCause( ) ), 
                    				Response.Status.SERVICE_UNAVAILABLE.getStatusCode( ), 
                    				request, 
                    				response );
		} finally{
        	// Runs on success and on both handled exceptions. Other exceptions also pass through
        	// this finally before reaching remoteAllShareHead.
        	if( client != null ) {
        		client.getConnectionManager( ).shutdown( ); 
        	}
		}
    }	
	
	/**
     * HTTP response의 header를 client response에 추가한다.
     *
     * @param headers
     * @param response
     */
	private static void copyHeaders(Header[] headers, HttpServletResponse response) {
        // setHeader replaces values, so when the peer sends a header name twice only the last
        // value reaches the client.
        for (int i = 0; i < headers.length; i++) {
        	response.setHeader(headers[i].getName(), headers[i].getValue());
        }
    }
	
	/**
	 * Example: sURL "/media/a b.jpg" with parameters relay=ON and size=100 returns
	 * "/media/a%20b.jpg?size=100". Parameter order follows getParameterNames, only the first value
	 * of a repeated parameter is kept, and URLEncoder encodes spaces in values as "+".
	 */
	private static String buildQueryString( String sURL, HttpServletRequest request ){
		final StringBuilder sb = new StringBuilder( );
		boolean bFirst = true;
		final String REPLACED = sURL.replaceAll(" ", "%20");
		for( Enumeration<String> e=request.getParameterNames(); e.hasMoreElements(); ){
			final String paramKey = e.nextElement( );
			if( paramKey.equals( "relay" ) ) {
				continue;
			}
			if( bFirst ){
				sb.append( REPLACED );
				sb.append( "?" );
				bFirst = false;
			} else {
				sb.append( "&" );
			}
			sb.append( paramKey );
			sb.append( "=" );
			
			String encodedValue = request.getParameter( paramKey );
			try {
				encodedValue = URLEncoder.encode( encodedValue, "UTF-8" );
			} catch (UnsupportedEncodingException e1) {
				logger.error( e1.getMessage( ), e1 );
			}
			sb.append( encodedValue );
		}
		
		// The builder is empty only when relay was the sole parameter or there were none, and then
		// the path alone is returned.
		if( sb.length( ) > 0 ){
			return sb.toString( );
		} else {
			return REPLACED;
		}
	}

    /**
     * Response Error Object
     * @param errorCode
     * @param clientResponseCode
     * @param request
     * @param response
     * @return Response OBJ
     */
	private static Response errorResponse(	final String errorCode,
                                        	final int clientResponseCode, 
                                        	final HttpServletRequest request,
                                        	final HttpServletResponse response)
	{
		// The body is a JSON object of the form {"result": errorCode}.
		JSONObject obj = new JSONObject( );
		try {
			obj.put( "result", errorCode );
		} catch (JSONException e) {
			logger.error( e.getMessage( ), e );
		}
		
		try {
			// Without a Connection header getHeader returns null, and the resulting
			// NullPointerException is caught below, so the length is set only for an explicit
			// "close".
			if(request.getHeader( "Connection" ).equalsIgnoreCase( "close" )){
				response.setContentLength( obj.toString(2).getBytes( "UTF-8" ).length );
			}
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
		
		return Response.status( clientResponseCode ).entity( obj ).type( MediaType.APPLICATION_JSON ).build( );
	}
	
	/**
	 * Matched as substrings of the remote id by remoteAllShare, so entries ending in "/" block
	 * every path below them.
	 */
	private static final String [] BLOCKED_APIS = {
		"/device/connection",
		"/device/info",
		"/sessions/status",
		"/forward",
		"/device/player/metaInfo",
		"/device/media/music/songs/", 
		"/device/media/photo/images/", 
		"/device/media/video/clips/",
		"/device/media/doc/files/",
		"/transfer/save",
		"/cross/",
		"/device/language",
	};

	/**
	 * Works like thumbnail but reports status only through the servlet response, because its
	 * callers music and video return void. It also requires item.H() and prefers the preview
	 * cache.
	 */
	private static void sendLargeThumbnail( String id, String rotation, String orientation, final String resize, final HttpServletRequest request, final HttpServletResponse response ){
		InputStream input = null;
		
		String playerId	= pcloud.a.c.a_2.a( request );
		
		try { 
			// Same two-step lookup as thumbnail: the player's in-memory library first, then the
			// database.
			o item = (o) pcloud.c.b_2.a( playerId ).e( id ); 
			
			if( item == null ){
				logger.error( "[getLargeThumbnail] Item in memory is null : " + id + ". Search DB");
				item = new o( );
				if( !pcloud.c.b_2.a( id, item ) )
				{
					logger.error( "[getLargeThumbnail] Item in db is null : " + id );
					response.sendError( Status.NOT_FOUND.getStatusCode( ) );
					return;
				}
			}
			// An item that exists but whose H() is false is answered with 404 before any ETag is
			// computed.
			if( !item.H( ) ){
				logger.error( "[getLargeThumbnail] Thumbnail is null : " + id );
				response.sendError( Status.NOT_FOUND.getStatusCode( ) );
				return;
			}
			
			double orientationValue	= 0;
			int orientationDegree	= 0;
			// Unlike thumbnail, rotation is not forced off on Mac OS X here.
			if( rotation==null || rotation.isEmpty( ) ){
				rotation = "OFF";
			}
			
			if( orientation != null && !orientation.isEmpty( ) ){
				orientationValue = Double.parseDouble( orientation );
			}
			
			if( item != null && orientationValue != 0 && rotation.equals("ON") ){
				orientationDegree = 0 - item.M();
			}
			String eTag = a.h.a_2.n(id +item.j()) ;
			
			String if_none_match = request.getHeader("If-None-Match");
			if( if_none_match != null && if_none_match.equals(eTag) ){
				response.setHeader("Age", "0");
				response.setHeader("ETag", eTag);
				response.sendError( Status.NOT_MODIFIED.getStatusCode( ) );
				return;
			}
			
			response.addHeader("ETag", eTag);
			response.setContentType("image/jpeg");
			
			OutputStream output = null;
			try
			{
				output = response.getOutputStream( );
				
				// The cached preview, keyed by item.r(), is used first; the library thumbnail
				// stream is used only when the cache returns null.
				input = streamCache.preview( item.r( ) );
				if( input == null ){
					input = pcloud.c.b_2.i( id );
					if ( input == null) {
						response.sendError( Status.NOT_FOUND.getStatusCode( ) );
						return;
					}
				}				
				
				try {
					if(null != resize && !resize.isEmpty()){
						String[] wh = resize.split("x");
						if(wh.length == 2) {
	
							int width = Integer.parseInt(wh[0]);
							int height = Integer.parseInt(wh[1]);
							
							if( width > 3000 ){
								width = 3000;
							}
							if( height > 3000 ){
								height = 3000;
							}
							
							if( width != 0 && height != 0 ){
								ImageScaler.scale(
										input,
										output,
										width,
										height,
										a.h.a_2.r(item.u()),
										orientationDegree
								);
								// Status 200 is set after the scaled image was written, and the
								// method returns without running the unscaled copy.
								response.setStatus( Status.OK.getStatusCode( ) );
								try { output.close( ); } catch ( Exception e ) {}
								try { input.close( ); } catch ( Exception e ) {}
								return;
							} else {
								logger.error(
										"Resize param error for the contents (ID:"+id+", Resize:"+resize+")"
								);
							}
						}
					}
				} catch(Exception e){
					logger.error( e.getMessage( ), e );
					
					// input stream을 다시 생성한다.
					try { input.close( ); } catch ( Exception ex ) {}
					// Reopens from the library stream, not the preview cache, so a fallback after
					// a failed scale sends the library thumbnail.
					input = pcloud.c.b_2.i( id );
				}
				
				try {
					if( input != null ){	
						// Copy binary contents to output stream
						int bytesRead	= 0;
						byte[] buffer	= new byte[ 32 * 1024 ];		// 32K
						while ( ( bytesRead = input.read( buffer ) ) != -1 )
						{
							output.write( buffer, 0,
									bytesRead );
							output.flush( );
						}
					}else {
						logger.error("[getLargeThumbnail] Stream is null");
						response.setStatus( Status.NOT_FOUND.getStatusCode( ) );
						return;
					}
				} catch( Exception e ){
					logger.error(e.getMessage());
					response.setStatus( Status.NOT_FOUND.getStatusCode( ) );
					return;
				} finally {
					// Unlike thumbnail, close failures here are not swallowed; they reach the
					// outer catch, which sets 404.
					if( output != null ) {
						output.close( );
					}
					if( input  != null ) {
				    	input.close( );
					}
				}
			} catch( Exception e ){
				logger.error(e.getMessage());
				response.setStatus( Status.NOT_FOUND.getStatusCode( ) );
				return;
			}
		} catch( Exception e ) {
			logger.error(e.getMessage());
			response.setStatus( Status.NOT_FOUND.getStatusCode( ) );
			return;
		}
		
		if("close".equalsIgnoreCase(request.getHeader("Connection"))){
			response.setContentLength(0);
		}
		
		// Reached only after the unscaled copy has finished without an exception.
		response.setStatus( Status.OK.getStatusCode( ) );
		return;
	}
}
