/*
 * Holds one users row for AuthService; password is the BCrypt hash.
 */
package net.lorratia.jidentitas.service;

record User(int id, String username, String password, String email) {}
