package com.sellevia.bdplus;

/**
 * Defines the disc's decrypted class in a loader of its own.
 */
class ClassDefiner extends ClassLoader {
  private ClassDefiner() {
    super(ClassDefiner.class.getClassLoader());
  }

  static Class defineClass(String name, byte[] bytes) {
    return new ClassDefiner().defineClass(name, bytes, 0, bytes.length);
  }
}
