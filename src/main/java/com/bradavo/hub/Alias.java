/*
 * Keeps three maps in step under the object lock: id to alias, alias to id, and id to an attached
 * object. addId and deleteId change all three together, update rebuilds the alias maps from the
 * document's "client" children, and getList writes the id and alias pairs back out as XML. Lookups
 * on an unknown key throw CommException.
 */
package com.bradavo.hub;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The <code>Alias</code> class maintains a thread safe directory
 * mapping actual and aliases ids.  It also maps an object to these
 * mappings.
 */

public class Alias
{
   Map idToAlias = new HashMap();
   Map idToObject = new HashMap();
   Map aliasToId = new HashMap();

   /**
    * Updates the directory from the specified xml document.
    */
   public synchronized void update(Xml doc)
      throws CommException
   {
      // Only the two alias maps are replaced; addId then resets each listed id's object to null.
      idToAlias = new HashMap();
      aliasToId = new HashMap();

      for (Xml client = doc.childFind("client");
           client != null;
           client = client.childNext("client")) {
         // A repeated id in the document throws here, leaving the maps with only the clients read
         // before it.
         addId(client.childValue("id"), client.childValue("alias"));
      }
   }   
   
   public synchronized String getAlias(String id)
      throws CommException
   {
      return lookup(id, false);
   }
   
   public synchronized String getId(String alias)
      throws CommException
   {
      return lookup(alias, true);
   }
   
   public synchronized void addId(String id, String alias)
      throws CommException
   {
      if (isPresent(id)) {
         throw new CommException("client already exists "+id);
      }
      idToAlias.put(id, alias);
      // The id starts with no object, so getObject returns null until setObject is called.
      idToObject.put(id, null);
      aliasToId.put(alias, id);
   }
   
   public synchronized void setObject(String id, Object object)
      throws CommException
   {
      if (!isPresent(id)) {
         throw new CommException("client does not exist: "+id);
      }
      idToObject.put(id, object);
   }
   
   public synchronized Object getObject(String id)
      throws CommException
   {
      if (!isPresent(id)) {
         throw new CommException("client does not exist: "+id);
      }
      return idToObject.get(id);
   }
   
   public synchronized void deleteId(String id)
      throws CommException
   {
      if (!isPresent(id)) {
         throw new CommException("client does not exist: "+id);
      }
      
      // The alias is read before idToAlias loses the entry, because lookup needs that entry to
      // find it.
      String alias = getAlias(id);
      idToAlias.remove(id);
      idToObject.remove(id);
      aliasToId.remove(alias);
   }
   
   public synchronized Xml getList()
      throws CommException
   {
      Xml list = new Xml("list");
      for (Iterator iter = idToAlias.keySet().iterator(); iter.hasNext(); ) {
         String id = (String)iter.next();
         String alias = getAlias(id);
         Xml client = new Xml("client", list);
         new Xml("id", id, client);
         new Xml("alias", alias, client);
      }
      return list;
   }
   
   public synchronized boolean isPresent(String id)
   {
      // An id counts as present only when it maps to a non-null alias.
      return (idToAlias.get(id) != null);
   }
   
   private String lookup(String symbol, boolean aliasFlag)
      throws CommException
   {
      try {
         // With aliasFlag true the symbol is an alias and aliasToId yields its id; with false it
         // is an id and idToAlias yields the alias.
         Map tbl = aliasFlag ? aliasToId : idToAlias;
         String match = (String)tbl.get(symbol);
         if (match == null) {
            // This exception, like a failed cast, is rewrapped as CommException by the catch
            // below.
            throw new Exception("cannot find alias symbol: "+symbol);
         }
         return match;
      }
      catch (Exception exc) {
         throw new CommException(exc.getMessage());
      }
   }
}
