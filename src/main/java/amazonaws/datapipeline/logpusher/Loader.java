/*
 * Reads and writes objects as UTF-8 JSON through an injected Gson. load builds the object from an
 * empty JSON object when the file is missing. save writes to a temporary file first and moves it
 * onto the destination. Any failure in either is passed to Exceptions.throwRuntimeException.
 */
package amazonaws.datapipeline.logpusher;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.util.UUID;

import private_.com.amazonaws.services.datapipeline.exceptions.Exceptions;
import com.google.common.base.Charsets;
import com.google.common.io.Files;
import com.google.gson.Gson;
import com.google.inject.Inject;

public class Loader {
  
  @Inject
  Gson gson;
  
  public <T> T load(File configFile,Class<T> klass) {
    T config = null;
    try {
      
      if (configFile.exists()) {
        BufferedReader reader = Files.newReader(configFile, Charsets.UTF_8);
        try {
          config = gson.fromJson(reader,klass);
        } finally {
          reader.close();
        }
      } else {
        config = gson.fromJson("{}",klass);        
      } 
    } catch (Exception e) {
      Exceptions.throwRuntimeException(e);
    } 
    return config;
  }
  public void save(Object obj, File destFile, File tmpFileDirectory) {
    // A random name keeps concurrent saves into one directory from sharing a temporary file.
    File tmpFile = new File(tmpFileDirectory,UUID.randomUUID().toString());
    try {
      tmpFile.getParentFile().mkdirs();
      BufferedWriter writer = Files.newWriter(tmpFile, Charsets.UTF_8);
      try {
        gson.toJson(obj,writer);
      } finally {
        writer.flush();
        writer.close();
      }
      // Moved only once the whole object is written, so a failed write keeps the old file.
      destFile.getParentFile().mkdirs();
      Files.move(tmpFile, destFile);
    } catch (Exception e) {
      Exceptions.throwRuntimeException(e);
    } finally {
      // Removes the temporary file when writing or moving failed; after a move nothing is left
      // there.
      tmpFile.delete();
    }
  }
}
