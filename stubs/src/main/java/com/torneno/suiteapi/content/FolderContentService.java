// Stand-in for the platform's content store (a host, not rebuilt): serves documents from a folder,
// by default <home>/data/content.
package com.torneno.suiteapi.content;

import com.torneno.common.config.ConfigurationLoader;

import com.torneno.suiteapi.knowledge.Document;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.stream.Stream;

/**
 * Each content item is a folder named by its numeric id under the root. Its "item.properties" holds
 * <code>uuid</code>, <code>name</code>, <code>type</code> (document or folder), <code>parent</code>
 * (a folder id, absent at the top) and <code>active</code> (true or false, default true). A
 * document's versions are the files "versions/1", "versions/2", ...; the highest is the current
 * one. A document is added by laying out such a folder.
 */
public class FolderContentService implements ContentService {

  private static final String ITEM_FILE = "item.properties";

  private final Path root;

  public FolderContentService() {
    this(ConfigurationLoader.getDataDirectory().toPath().resolve("content"));
  }

  public FolderContentService(Path root) {
    this.root = root;
  }

  @Override
  public synchronized Long getIdByUuid(String uuid) throws ContentException {
    Long id = findByUuid(uuid);
    if (id == null) {
      throw new ContentException("No content item with uuid " + uuid);
    }
    return id;
  }

  @Override
  public synchronized Document[] download(Long id, Integer version, boolean forEdit) throws ContentException {
    Properties item = read(id);
    if (!"document".equals(item.getProperty("type"))) {
      throw new ContentException("Content item " + id + " is not a document");
    }
    Path versions = root.resolve(id.toString()).resolve("versions");
    int wanted = version == null || version.equals(ContentConstants.VERSION_CURRENT) ? currentVersion(versions) : version;
    File file = versions.resolve(Integer.toString(wanted)).toFile();
    if (!file.isFile()) {
      throw new ContentException("Document " + id + " has no version " + wanted);
    }
    return new Document[] {new Document(item.getProperty("uuid"), file.getAbsolutePath())};
  }

  @Override
  public synchronized void reactivate(Long id) throws ContentException {
    Properties item = read(id);
    item.setProperty("active", "true");
    write(id, item);
  }

  @Override
  public synchronized void deactivate(Long id, boolean recursive) throws ContentException {
    Properties item = read(id);
    item.setProperty("active", "false");
    write(id, item);
    if (recursive) {
      for (Long child : ids()) {
        if (id.toString().equals(read(child).getProperty("parent"))) {
          deactivate(child, true);
        }
      }
    }
  }

  @Override
  public synchronized void move(Long id, Long folderId) throws ContentException {
    if (!"folder".equals(read(folderId).getProperty("type"))) {
      throw new ContentException("Content item " + folderId + " is not a folder");
    }
    Properties item = read(id);
    item.setProperty("parent", folderId.toString());
    write(id, item);
  }

  @Override
  public synchronized Long createRootFolder(String uuid, String name) throws ContentException {
    long id = 1;
    for (Long existing : ids()) {
      id = Math.max(id, existing + 1);
    }
    Properties item = new Properties();
    item.setProperty("uuid", uuid);
    item.setProperty("name", name);
    item.setProperty("type", "folder");
    item.setProperty("active", "true");
    write(id, item);
    return id;
  }

  private Long findByUuid(String uuid) throws ContentException {
    for (Long id : ids()) {
      if (uuid != null && uuid.equals(read(id).getProperty("uuid"))) {
        return id;
      }
    }
    return null;
  }

  private int currentVersion(Path versions) throws ContentException {
    int max = 0;
    if (Files.isDirectory(versions)) {
      try (Stream<Path> files = Files.list(versions)) {
        for (Path p : (Iterable<Path>) files::iterator) {
          String n = p.getFileName().toString();
          if (n.matches("\\d+")) {
            max = Math.max(max, Integer.parseInt(n));
          }
        }
      } catch (IOException e) {
        throw new ContentException("Cannot list " + versions, e);
      }
    }
    return max;
  }

  private Iterable<Long> ids() throws ContentException {
    java.util.List<Long> ids = new java.util.ArrayList<>();
    if (!Files.isDirectory(root)) {
      return ids;
    }
    try (Stream<Path> dirs = Files.list(root)) {
      dirs.filter(d -> d.getFileName().toString().matches("\\d+") && Files.isRegularFile(d.resolve(ITEM_FILE)))
          .forEach(d -> ids.add(Long.valueOf(d.getFileName().toString())));
    } catch (IOException e) {
      throw new ContentException("Cannot list " + root, e);
    }
    java.util.Collections.sort(ids);
    return ids;
  }

  private Properties read(Long id) throws ContentException {
    if (id == null) {
      throw new ContentException("No content id given");
    }
    Path file = root.resolve(id.toString()).resolve(ITEM_FILE);
    if (!Files.isRegularFile(file)) {
      throw new ContentException("No content item " + id);
    }
    Properties item = new Properties();
    try (InputStream in = Files.newInputStream(file)) {
      item.load(in);
    } catch (IOException e) {
      throw new ContentException("Cannot read " + file, e);
    }
    return item;
  }

  private void write(long id, Properties item) throws ContentException {
    Path dir = root.resolve(Long.toString(id));
    try {
      Files.createDirectories(dir);
      try (OutputStream out = Files.newOutputStream(dir.resolve(ITEM_FILE))) {
        item.store(out, null);
      }
    } catch (IOException e) {
      throw new ContentException("Cannot write content item " + id, e);
    }
  }
}
