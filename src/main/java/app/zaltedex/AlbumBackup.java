/*
 * Writes every album known to the storage helper into one XML string, and rebuilds albums in the
 * database from such a string. toXml reads albums straight from AppSettings.storageHelper. Smart
 * albums are written as re-serialized ZalteDex XML, and other albums as their image paths. fromXml
 * parses a backup into the albums list and keeps only paths found in the storage helper's path
 * map. saveAll then inserts each entry not yet loaded, inside one transaction, and saveAlbum uses
 * findAlbum on that same list to insert a parent before its child, so fromXml must run before
 * saveAll.
 */
package app.zaltedex;

import zaltedex.ZalteDex;
import com.evsario.photo.AppSettings;
import com.evsario.photo.HtmlEscaper;
import com.evsario.photo.Utils;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import app.adapters.ThumbnailItem;
import app.database.ImageDatabaseHelper;
import app.database.PhotoDatabase;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class AlbumBackup {
   /**
    * Raw list of AlbumImageQuery entries filled by fromXml and read by findAlbum, saveAll and
    * saveAlbum; saveAlbum sets each entry's lastId and isLoaded as it inserts it.
    */
   ArrayList albums = new ArrayList<>();

   /**
    * Linear search by the id the album had in the backup; with duplicate ids the first entry wins,
    * and null tells saveAlbum the parent is not in the backup.
    */
   public ImageDatabaseHelper.AlbumImageQuery findAlbum(int albumId) {
      for (Object obj : albums) {
         var item = (ImageDatabaseHelper.AlbumImageQuery) obj;
         if (item.albumId == albumId) {
            return item;
         }
      }
      return null;
   }

   public String toXml() {
      // 20000 is only the starting capacity; the builder grows as needed.
      var stringBuilder = new StringBuilder(20000);

      stringBuilder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
      stringBuilder.append("<backup>");
      {
         stringBuilder.append("<albums>");
         {
            // Albums are read from the database here, not from the albums field, so toXml does not
            // depend on an earlier fromXml.
            var albums = AppSettings.storageHelper.getAlbums(
                  "");

            for (int i = 0; i < albums.size(); i++) {
               var album = (PhotoDatabase.AlbumInfo) albums.get(i);

               // Only type 1 is written as "1"; every other type becomes "0" and is restored as a
               // path album.
               stringBuilder.append("<album isSmart=\"" + (album.type == 1 ? "1" : "0") + "\">");
               {
                  // id and parentId are written unchanged so that saveAlbum can later rebuild the
                  // hierarchy through findAlbum; the name is escaped because it is free text.
                  stringBuilder.append("<id>" + album.id + "</id>");
                  stringBuilder.append("<name>" + HtmlEscaper.escape(album.name) + "</name>");
                  stringBuilder.append("<parentId>" + album.parentId + "</parentId>");
                  // filterFlag is written under this element name, and fromXml reads it back into
                  // sortType.
                  stringBuilder.append("<filterOnlyParentImages>" + (album.filterFlag == 1 ? "1" : "0") + "</filterOnlyParentImages>");

                  if (album.type == 1) {
                     var zalteDexXml = new ZalteDex();
                     // smartXml is handed to ZalteDex.fromXml. The re-serialized result sits
                     // in CDATA so its markup stays as text.
                     zalteDexXml.fromXml(album.smartXml);

                     // No paths element is written for a smart album; its rules alone define its
                     // contents.
                     stringBuilder.append("<smartAlbumXml><![CDATA[" + zalteDexXml.buildXml(true) + "]]></smartAlbumXml>");
                  } else {
                     // Each stored path is escaped and gets its own path element; an album without
                     // images still gets an empty paths element.
                     var paths = AppSettings.storageHelper.getAlbumImagePaths(album.id);
                     stringBuilder.append("<paths>");
                     {
                        for (var path : paths) {
                           stringBuilder.append("<path>" + HtmlEscaper.escape((String) path) + "</path>");
                        }
                     }
                     stringBuilder.append("</paths>");
                  }
               }
               stringBuilder.append("</album>");
            }
         }
         stringBuilder.append("</albums>");
      }
      stringBuilder.append("</backup>");

      return stringBuilder.toString();
   }

   public void saveAll() {
      // setTransactionSuccessful is reached only when every saveAlbum call returns normally;
      // endTransaction runs in finally either way.
      AppSettings.storageHelper.database.beginTransactionNonExclusive();
      try {
         for (Object obj : albums) {
            var albumImageQuery = (ImageDatabaseHelper.AlbumImageQuery) obj;

            // An entry can already be loaded because a child saved earlier inserted it as its
            // parent. With the list [child of 5, album 5], saving the child inserts 5 first, so 5
            // is skipped here.
            if (albumImageQuery.isLoaded)
               continue;

            saveAlbum(albumImageQuery);
         }
         AppSettings.storageHelper.database.setTransactionSuccessful();
      } finally {
         AppSettings.storageHelper.database.endTransaction();
      }
   }

   /**
    * Replaces the albums list with the contents of the backup string. A missing required element
    * ends the whole parse at once, and the albums added up to then, including the current one with
    * default fields, stay in the list.
    */
   public void fromXml(String xml) throws IOException, ParserConfigurationException, SAXException {
      albums.clear();
      // The map from path to Integer index is read once, before parsing; it decides which
      // backed-up paths are restored and what index they get.
      var fileIdsMap = AppSettings.storageHelper.getImagePathIds();

      var dbf = DocumentBuilderFactory.newInstance();
      DocumentBuilder db;
      try {
         // External entities, external DTD loading, XInclude and entity expansion are all turned
         // off, so parsing depends only on the given string.
         dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
         dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
         dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
         dbf.setXIncludeAware(false);
         dbf.setExpandEntityReferences(false);
         db = dbf.newDocumentBuilder();

         var is = new InputSource(new StringReader(xml));
         var document = db.parse(is);

         var docElem = document.getDocumentElement();
         // getElementsByTagName searches at any depth, and only the first albums element found is
         // used.
         NodeList nl = docElem.getElementsByTagName("albums");
         if (nl == null || nl.getLength() == 0)
            return;

         var albumsEl = (Element) nl.item(0);
         if (albumsEl == null)
            return;

         var childNodes = albumsEl.getChildNodes();
         if (childNodes == null || childNodes.getLength() == 0)
            return;

         // Each child node of albums is taken as one album and appended before its fields are
         // read.
         for (int i = 0; i < childNodes.getLength(); i++) {
            var album = new ImageDatabaseHelper.AlbumImageQuery();
            albums.add(album);

            // Every child is cast to Element, so the input must have no text or whitespace between
            // album elements; the output of toXml has none.
            var albumEl = (Element) childNodes.item(i);

            if (albumEl != null) {
               var isSmart = albumEl.getAttribute("isSmart");
               // A missing or non-numeric isSmart attribute makes parseInt throw
               // NumberFormatException, which this method does not catch.
               album.albumType = Integer.parseInt(isSmart);

               Node childNode;

               childNode = Utils.findChildNode(albumEl, "id");
               // A missing child element returns from fromXml entirely, not only from this album.
               if (childNode == null)
                  return;
               // The value is the text of the element's first child, so id, name, parentId and
               // filterOnlyParentImages must each hold text.
               String id = childNode.getFirstChild().getNodeValue();
               album.albumId = Integer.parseInt(id);

               childNode = Utils.findChildNode(albumEl, "name");
               if (childNode == null)
                  return;
               album.albumName = childNode.getFirstChild().getNodeValue();

               childNode = Utils.findChildNode(albumEl, "parentId");
               if (childNode == null)
                  return;
               String parentId = childNode.getFirstChild().getNodeValue();
               album.parentId = Integer.parseInt(parentId);

               childNode = Utils.findChildNode(albumEl, "filterOnlyParentImages");
               if (childNode == null)
                  return;
               String sortType = childNode.getFirstChild().getNodeValue();
               // The filterOnlyParentImages value goes into sortType, which saveAlbum passes on to
               // insertAlbum.
               album.sortType = Integer.parseInt(sortType);

               if (isSmart.equals("1")) {
                  childNode = Utils.findChildNode(albumEl, "smartAlbumXml");
                  if (childNode == null)
                     return;

                  // The first child is the CDATA section, so the smart XML is read as plain text
                  // and kept in folderPath, which saveAlbum hands to insertAlbum.
                  album.folderPath = childNode.getFirstChild().getNodeValue();
               } else {
                  NodeList imageIdsNode = albumEl.getElementsByTagName("paths");
                  if (imageIdsNode == null || imageIdsNode.getLength() == 0)
                     return;

                  var imageIdsItem = (Element) imageIdsNode.item(0);
                  if (imageIdsItem == null)
                     return;

                  var imageIdsList = imageIdsItem.getChildNodes();
                  // imageIds is set to an empty list even if no path survives the filter; smart
                  // albums never get one.
                  album.imageIds = new ArrayList();

                  if (imageIdsList != null) {
                     for (int j = 0; j < imageIdsList.getLength(); j++) {
                        // Each child of paths is cast to Element, so the same no-whitespace rule
                        // applies here.
                        var imageIdEl = (Element) imageIdsList.item(j);
                        var id2 = imageIdEl.getFirstChild().getNodeValue();

                        // only paths still known to the database are restored
                        if (fileIdsMap.containsKey(id2)) {
                           var thumbnailItem = new ThumbnailItem();
                           {
                              thumbnailItem.path = id2;
                              // The database's current index for the path is used, not anything
                              // stored in the backup.
                              thumbnailItem.index = (Integer) fileIdsMap.get(id2);
                           }
                           album.imageIds.add(thumbnailItem);
                        }
                     }
                  }
               }
            }
         }

      } catch (ParserConfigurationException e) {
         // Each catch block logs the stack trace and rethrows the same exception, so the caller
         // still sees the original error.
         e.printStackTrace();
         throw e;
      } catch (SAXException e) {
         e.printStackTrace();
         throw e;
      } catch (IOException e) {
         e.printStackTrace();
         throw e;
      }
   }

   /**
    * Inserts the album after its parent and returns the new database id. parentId 0 or below, or a
    * parent absent from the backup, means top level, stored with parent 0.
    */
   public long saveAlbum(ImageDatabaseHelper.AlbumImageQuery album) {
      long lastId = 0;
      if (album.parentId > 0) {
         var parentAlbum = findAlbum(album.parentId);

         // parents are stored first so the child can reference the new id
         if (parentAlbum != null && !parentAlbum.isLoaded)
            saveAlbum(parentAlbum);

         // The backup's parent id is replaced by the id the parent received on insert. A parent
         // absent from the backup leaves the album at top level.
         lastId = parentAlbum == null ? 0 : parentAlbum.lastId;
      }

      // Example: backup album 12 has parent 5; parent 5 is inserted first and gets id 40, so album
      // 12 is inserted with parent 40. The long id is narrowed to int for the call.
      album.lastId = AppSettings.storageHelper.insertAlbum(album.albumName, album.albumType, album.folderPath, (int) lastId, album.sortType);

      // isLoaded is set only after the insert, which lets saveAll and later recursive calls skip
      // this entry.
      album.isLoaded = true;
      // Only non-smart albums have images to link, and they are linked to the id just returned by
      // insertAlbum.
      if (album.albumType != 1)
         AppSettings.storageHelper.addImagesToAlbum(album.imageIds, album.lastId, null);

      return album.lastId;

   }
}
